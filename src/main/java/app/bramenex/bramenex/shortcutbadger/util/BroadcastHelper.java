/*
 * Reports whether any broadcast receiver on the device matches a given intent, so a caller can
 * check before sending it.
 */
package app.bramenex.bramenex.shortcutbadger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BroadcastHelper {
    public static boolean canResolveBroadcast(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 asks for no extra filtering, and a null result and an empty list both count as no
        // receiver.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
        return receivers != null && receivers.size() > 0;
    }
}
