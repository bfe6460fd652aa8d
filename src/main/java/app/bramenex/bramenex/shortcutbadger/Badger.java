/*
 * Contract for setting a launcher badge count on a component, plus the list of launchers an
 * implementation supports.
 */
package app.bramenex.bramenex.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface Badger {

    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    List<String> getSupportLaunchers();
}
