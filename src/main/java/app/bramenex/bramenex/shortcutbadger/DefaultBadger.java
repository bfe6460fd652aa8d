/*
 * Sends the badge count as a broadcast carrying the count and the component's package and class
 * names, after checking that some receiver can take it. ShortcutBadger.applyCount calls it with
 * the app's launcher component and turns the thrown exception into a false result.
 */
package app.bramenex.bramenex.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.bramenex.bramenex.shortcutbadger.util.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts the count to whatever launcher listens for the common badge action.
 */
public class DefaultBadger implements Badger {

    private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    @Override
    public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", componentName.getPackageName());
        intent.putExtra("badge_count_class_name", componentName.getClassName());
        // Checking first means that when no launcher listens, the caller gets an exception instead
        // of a broadcast that reaches nobody.
        if (!BroadcastHelper.canResolveBroadcast(context, intent)) {
            throw new ShortcutBadgeException("unable to resolve intent: " + intent);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Any launcher that takes the broadcast, so none by name.
     */
    @Override
    public List<String> getSupportLaunchers() {
        return new ArrayList<>();
    }
}
