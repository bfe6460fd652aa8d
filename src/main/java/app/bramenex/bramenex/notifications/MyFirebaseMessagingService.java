/*
 * Turns incoming FCM messages into one grouped notification per room, stacking each received body
 * in a SharedPreferences file named after the room. onMessageReceived copies the data payload into
 * instance fields by zone type and derives roomid. sendNotification reads those fields to fill
 * MainActivity's launch intent, pick the notification id, store the body under a timestamp key and
 * rebuild the inbox list from every stored entry. CancelNotificationReceiver clears the same file
 * on dismissal, so the count restarts.
 */
package app.bramenex.bramenex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final int NOTIFICATION_ID = 1593;
    private static final String actionLiked = "liked";
    /**
     * Title of the notification and its expanded view, taken from the titCom data field of each
     * message that has both payloads.
     */
    String action;
    String click_action = "";
    String roomid = "";
    String titCom = "";
    String titProd = "";
    String idProd = "";
    String titleProd = "";
    String tipoCom = "";
    String fecha = "";
    String idSugerencia = "";
    String fechaSugerencia = "";
    String idBarcode = "";
    String titleP = "";
    String zoneNotify = "";
    String creador = "";
    String colorC = "";
    String nick = "";
    String user = "";
    String descripcion = "";
    int numMessages = 0;
    Map<String, String> dataFromCloud;
    int tipo;

    private NotificationManager notificationManager;
    List<String> lista = new ArrayList<String>();

    private final String GROUP_KEY = "GROUP_KEY_RANDOM_NAME";

    /**
     * Notification id and launch request code; it is reassigned per zone in sendNotification, so a
     * zone matching none keeps the previous value.
     */
    int idNotificacion = 0;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        int numberOfMessages = remoteMessage.getData().size();

        if (remoteMessage.getNotification() != null) {
            lista.add(remoteMessage.getNotification().getBody());


            // Routing fields are read only when a click action is set; the data payload must then
            // carry zoneNotify, and MESSAGES_LIST messages need a numeric tipo or parseInt throws.
            if (remoteMessage.getNotification().getClickAction() != null) {
                if (remoteMessage.getData().get("zoneNotify").equals("MESSAGES_LIST")) {
                    roomid = remoteMessage.getData().get("roomId");
                    titCom = remoteMessage.getData().get("titCom");
                    titProd = remoteMessage.getData().get("titProd");
                    idProd = remoteMessage.getData().get("idProd");
                    fecha = remoteMessage.getData().get("fecha");
                    tipo = Integer.parseInt(remoteMessage.getData().get("tipo"));
                    creador = remoteMessage.getData().get("creador");
                    colorC = remoteMessage.getData().get("colorC");
                    nick = remoteMessage.getData().get("nick");
                    descripcion = remoteMessage.getData().get("descripcion");
                    zoneNotify = remoteMessage.getData().get("zoneNotify");
                }
                if (remoteMessage.getData().get("zoneNotify").equals("SUGERENCIAS_LIST")) {
                    idSugerencia = remoteMessage.getData().get("idCom");
                    idBarcode = remoteMessage.getData().get("idB");
                    fechaSugerencia = remoteMessage.getData().get("fecha");
                    zoneNotify = remoteMessage.getData().get("zoneNotify");
                    titProd = remoteMessage.getData().get("titProd");
                    // Suggestions use the barcode itself as room, so their lines share one
                    // preferences file and one notification per barcode.
                    roomid = idBarcode;
                }
                if (remoteMessage.getData().get("zoneNotify").equals("PRODUCT_CARD")) {
                    idBarcode = remoteMessage.getData().get("idBarcode");
                    zoneNotify = remoteMessage.getData().get("zoneNotify");
                    // The C suffix keeps product-card notifications for a barcode apart from
                    // suggestion notifications for the same barcode.
                    roomid = idBarcode + "C";
                }
            } else {
                click_action = null;
            }

        }

        List<String> actionList = new ArrayList<>();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0 && remoteMessage.getNotification() != null) {

            dataFromCloud  = remoteMessage.getData();
            action         = dataFromCloud.get("titCom");
            actionList.add(action);


            Intent  intent = new Intent(this, MainActivity.class);

            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData().get("zoneNotify"), intent);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */

    private void sendNotification(String title, String body, String zoneNotifyType, Intent intent) {

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // On dismissal this broadcast makes CancelNotificationReceiver clear the room's stored
        // lines, so the next notification starts a fresh list.
        Intent intentCancel = new Intent(this, CancelNotificationReceiver.class).putExtra("roomId", roomid);

        // Using the room's hash as request code keeps rooms with different hashes from sharing one
        // broadcast PendingIntent.
        PendingIntent pendingIntentBorrar = PendingIntent.getBroadcast(getApplicationContext(), roomid.hashCode(), intentCancel, 0);




        String action = this.action;
        Intent intentDeseada = new Intent(this, MainActivity.class);

        if (zoneNotifyType.equals("PRODUCT_CARD")) {
            intentDeseada.putExtra("idBarcode", idBarcode);
            intentDeseada.putExtra("zoneNotify", zoneNotifyType);
            idNotificacion = roomid.hashCode();
        } else if (zoneNotifyType.equals("MESSAGES_LIST")) {
            // No notification for the user's own messages
            if (MainActivity.nick.equals(nick)) {
                // Returning here, before the body is stored, keeps the user's own messages out of
                // the stacked list and the count.
                return;
            }

            intentDeseada.putExtra("roomId", roomid);
            intentDeseada.putExtra("titCom", titCom);
            intentDeseada.putExtra("titProd", titProd);
            intentDeseada.putExtra("idProd", idProd);
            intentDeseada.putExtra("tipo", tipo);
            intentDeseada.putExtra("fecha", fecha);
            intentDeseada.putExtra("creador", creador);
            intentDeseada.putExtra("colorC", colorC);
            intentDeseada.putExtra("nick", nick);
            intentDeseada.putExtra("descripcion", descripcion);
            intentDeseada.putExtra("zoneNotify", zoneNotifyType);
            // The first seven hex digits of the room id become the id; seven digits top out at
            // 0x0FFFFFFF, so it fits in an int. Example: a room id starting a1b2c3d gives
            // 169552957. The room id needs at least seven hex characters, or substring or parseInt
            // throws.
            idNotificacion = Integer.parseInt(roomid.substring(0, 7), 16);
        } else if (zoneNotifyType.equals("SUGERENCIAS_LIST")) {
            intentDeseada.putExtra("idCom", idSugerencia);
            intentDeseada.putExtra("idB", idBarcode);
            intentDeseada.putExtra("fecha", fechaSugerencia);
            intentDeseada.putExtra("zoneNotify", zoneNotifyType);
            intentDeseada.putExtra("titProd", titProd);
            // Same seven-hex-digit derivation, applied to idBarcode, which is also roomid for
            // suggestions.
            idNotificacion = Integer.parseInt(idBarcode.substring(0, 7), 16);
        }


        // One preferences file per room; it is the store read back by getStyleForNotification and
        // counted in the content text.
        SharedPreferences prefs = getSharedPreferences(roomid, Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");
        // Year-first, fixed-width fields make the string order of keys follow time order down to
        // the second; a second write with an identical key replaces the earlier entry.
        String date = format.format(new Date());

        // The $@$ separator lets getStyleForNotification cut the body back out of each stored
        // value.
        edit.putString(date, body + "$@$" + user);
        edit.apply();


        NotificationCompat.InboxStyle inboxStyle = getStyleForNotification(roomid);

        // Clears any activities above an existing MainActivity in the task when the notification
        // is tapped.
        intentDeseada.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, idNotificacion /* Request code */, intentDeseada,
                PendingIntent.FLAG_ONE_SHOT);


        // The content text counts every stored entry for the room; for example, three stored
        // bodies give Tienes 3 notificaciones.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.logoemp)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.logoemp))
                        .setContentTitle(action)
                        .setContentText(
                                        "Tienes "+ prefs.getAll().size()+" notificaciones")
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setAutoCancel(true).setStyle(inboxStyle).setGroupSummary(true).setGroup(GROUP_KEY+roomid)
                        .setContentIntent(pendingIntent).setDeleteIntent(pendingIntentBorrar)
                        .build();

        // Posting again with the room's id replaces that room's earlier notification, so it shows
        // the latest stacked list.
        notificationManager.notify(idNotificacion, notification);
    }

    /**
     * Builds the expanded view from every entry stored for the room, in descending key order,
     * showing only the body part of each value.
     */
    private NotificationCompat.InboxStyle getStyleForNotification(String roomid){

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        SharedPreferences prefs = getSharedPreferences(roomid, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();

        Map<String, String> origMap = new HashMap<String, String>();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {

            // The cast holds because this class writes only strings into these files.
            origMap.put(entry.getKey(), (String) entry.getValue());

        }

        // Newest entries first (keys are timestamps)
        Map<String, String> map = new TreeMap(Collections.reverseOrder());
        map.putAll(origMap);

        // Each pass copies the values to an array and takes element i, so lines come out in
        // descending key order.
        for (int i = 0; i < map.size(); i++) {
            String text = map.values().toArray()[i].toString();
            // Everything before the first $@$ is the body; every value written by sendNotification
            // contains the separator, so indexOf finds it.
            String substring = text.substring(0, text.indexOf("$@$"));
            inboxStyle.addLine(makeNotificationLine(substring));
        }


        // The summary counts all stored entries, matching the collapsed notification's content
        // text.
        return inboxStyle.setBigContentTitle(action).setSummaryText(prefs.getAll().size()+" notificaciones");
    }

    private SpannableString makeNotificationLine(String text) {
        SpannableString sb;
        if (text != null && text.length() > 0) {
            sb = new SpannableString(String.format("%s", text));
            sb.setSpan(null, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            sb = new SpannableString(text);
        }
        return sb;
    }


}
