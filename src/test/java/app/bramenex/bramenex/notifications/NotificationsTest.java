package app.bramenex.bramenex.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.chat.RoomsListTest;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: pushes between two users' phones become grouped notifications that open the app where they point. */
@RunWith(RobolectricTestRunner.class)
// RoomsList needs Android's own tabs (RoomsListTest's shadows).
public class NotificationsTest {
    private static final String ANA = "ana@example.com", ACME = "acme@example.com", CAFETERA = "8410000000122",
            ROOM = "5f0a1b2c3d4e5f6a7b8c9d01", ROOM_TITLE = "¿Cuánto tarda en calentar?";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Set<String>> topicsOf = new HashMap<>();
    private String owner;
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        new File(Constants.APATHCHAT + ROOM + ".bin").delete();
    }

    @Test
    public void messagesReachTheOtherPhoneAsOneNotificationPerRoomThatOpensItsChatAndIsClearedOnDismiss() {
        openRoom(rooms(phone(ACME), "Cafetera Exprés 15 bar"));
        RoomsList rooms = rooms(phone(ANA), "Cafetera");
        int from = server.pushes().size();
        EditText question = rooms.findViewById(R.id.textPregunta);
        type(rooms, question, "¿Tiene garantía?");
        rooms.findViewById(R.id.sendPregunta).performClick();
        assertTrue(Host.idleUntil(() -> question.getText().length() == 0, 5000));
        MessagesList chat = openRoom(rooms);
        send(chat, "¿Y con leche?");
        send(chat, "¿Hace espuma?");
        assertEquals(2, server.pushesTo(ROOM).size());
        assertEquals(3, Host.deliverPushes(server, from));
        assertEquals(0, notifications().size());

        phone(ACME);
        assertEquals(3, Host.deliverPushes(server, from));
        assertEquals(2, notifications().size());
        Notification shown = shadowOf(manager()).getNotification(Integer.parseInt(ROOM.substring(0, 7), 16));
        assertEquals(ROOM_TITLE, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tienes 2 notificaciones", text(shown));
        assertArrayEquals(new String[]{"¿Hace espuma?", "¿Y con leche?"}, lines(shown));
        Notification asked = notifications().get(notifications().get(0) == shown ? 1 : 0);
        assertEquals("Tienes 1 notificaciones", text(asked));
        String askedRoom = shadowOf(asked.contentIntent).getSavedIntent().getStringExtra("roomId");

        MessagesList opened = tap(shown);
        assertEquals(ROOM_TITLE, ((TextView) opened.findViewById(R.id.titleMessages)).getText().toString());
        assertEquals(View.VISIBLE, opened.findViewById(R.id.privateButton).getVisibility());
        assertTrue(Host.texts(opened).contains("¿Hace espuma?"));

        app.sendBroadcast(shadowOf(shown.deleteIntent).getSavedIntent());
        Host.idleUntil(() -> false, 200);
        assertTrue(app.getSharedPreferences(ROOM, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(1, app.getSharedPreferences(askedRoom, Context.MODE_PRIVATE).getAll().size());
        Host.deliverPushes(server, server.pushes().size() - 1);
        assertEquals("Tienes 1 notificaciones", text(shadowOf(manager()).getNotification(Integer.parseInt(ROOM.substring(0, 7), 16))));

        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertTrue(Host.idleUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(token(ACME)), 5000));
    }

    @Test
    public void tapOnANewMemberPushOpensTheProductCard() {
        phone(ANA);
        // The push a scan by another user sends to the product card's topic (ProductScan, ProductQr).
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(RemoteMessage.fromSend(
                "{\"to\":\"/topics/" + CAFETERA + "C\",\"notification\":{\"title\":\"Nuevo miembro\",\"body\":\"Luis se ha unido.\","
                        + "\"click_action\":\"MAIN_ACTIVITY\"},\"data\":{\"idBarcode\":\"" + CAFETERA + "\",\"zoneNotify\":\"PRODUCT_CARD\"}}"));
        ProductCard card = tap(notifications().get(0));
        assertTrue(Host.idleUntil(() -> "Cafetera".contentEquals(((TextView) card.findViewById(R.id.product_title)).getText()), 5000));
    }

    // ---- the users' and the host's part ----

    /**
     * Hands the phone to another person: only that person's account, the app's data of a first
     * start, and the push topics that person's phone had; then the app is started.
     */
    private Activity phone(String email) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (owner != null) topicsOf.put(owner, messaging.getTopics());
        messaging.getTopics().forEach(messaging::unsubscribeFromTopic);
        topicsOf.getOrDefault(email, Set.of()).forEach(messaging::subscribeToTopic);
        owner = email;
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit().clear().commit();
        new File(Constants.APATHCHAT + ROOM + ".bin").delete();
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        return Host.startApp(email);
    }

    private static RoomsList rooms(Activity list, String product) {
        RecyclerView rows = list.findViewById(R.id.RecProductsListView);
        Host.idleUntil(() -> rows.getChildCount() > 0, 5000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (product.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.LblTitulo)).getText())) {
                rows.getChildAt(i).findViewById(R.id.mensajesBlock).performClick();
                return Host.follow(list);
            }
        }
        throw new AssertionError("no product " + product + " in " + Host.texts(list));
    }

    /** From the rooms list to the chat of the seeded question about the coffee maker, scrolling to its row. */
    private static MessagesList openRoom(RoomsList rooms) {
        RecyclerView rows = rooms.findViewById(R.id.RecView);
        Host.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 5000);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = item(rows, i);
            if (Host.texts(row).contains(ROOM_TITLE)) {
                row.findViewById(R.id.layout1).performClick();
                return Host.follow(rooms);
            }
        }
        throw new AssertionError("no room " + ROOM_TITLE);
    }

    /** The row of a list at a position, scrolled into view as the user would. */
    public static View item(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        Host.idleUntil(() -> rows.findViewHolderForAdapterPosition(position) != null, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user taps the field, Android focuses it, and the user types. */
    private static void type(Activity activity, EditText field, String text) {
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    private static void send(MessagesList chat, String text) {
        EditText field = chat.findViewById(R.id.textSendChat);
        type(chat, field, text);
        chat.findViewById(R.id.sendMessage).performClick();
        assertTrue(Host.idleUntil(() -> field.getText().length() == 0, 5000));
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String[] lines(Notification n) {
        return Arrays.stream(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray(String[]::new);
    }

    /** Android starts what the notification's tap holds, and the app goes on from there. */
    public static <T extends Activity> T tap(Notification n) {
        return Host.follow(Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get());
    }

    private String token(String email) {
        return server.users().stream().filter(u -> email.equals(u.get("email").getAsString())).findFirst().get().get("token").getAsString();
    }
}
