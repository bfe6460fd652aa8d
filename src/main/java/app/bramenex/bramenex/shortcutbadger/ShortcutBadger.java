package app.bramenex.bramenex.shortcutbadger;

import android.content.Context;
import android.util.Log;

/**
 * Sets the number shown on the app's launcher icon.
 */
public final class ShortcutBadger {

    private static final String LOG_TAG = "ShortcutBadger";

    /**
     * Returns false when the badge could not be set (no launcher takes it).
     */
    public static boolean applyCount(Context context, int badgeCount) {
        try {
            new DefaultBadger().executeBadge(context, context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName()).getComponent(), badgeCount);
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "Unable to execute badge", e);
            return false;
        }
    }
}
