/*
 * When a notification is dismissed, wipes the SharedPreferences file named by the roomId extra,
 * which holds that room's stacked notification lines.
 */
package app.bramenex.bramenex.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CancelNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences.Editor editor = context.getSharedPreferences(intent.getStringExtra("roomId"), Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

}
