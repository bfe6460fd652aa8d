/*
 * Tests the push path between two phones: BackendServer records pushes when screens send,
 * Host.deliverPushes hands them to the current phone's messaging service, and the resulting
 * notifications open screens through Host.tap. Notifications are grouped per room, and each room's
 * pending lines are kept in SharedPreferences named after the room id, which a dismissed
 * notification's delete intent clears. The first test also checks that a token refresh reaches the
 * server.
 */
package app.bramenex.bramenex.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.productcard.ProductCard;

import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes between two users' phones become grouped notifications that open the app where they point. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Copies of the fixtures in RoomsListTest; PREGUNTA there is ROOM here.
     */
    private static final String ANA = "ana@example.com", ACME = "acme@example.com", CAFETERA = "8410000000122",
            ROOM = "5f0a1b2c3d4e5f6a7b8c9d01", ROOM_TITLE = "¿Cuánto tarda en calentar?";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @Test
    public void messagesReachTheOtherPhoneAsOneNotificationPerRoomThatOpensItsChatAndIsClearedOnDismiss() {
        Host.chat(Host.rooms(Host.phone(ACME), "Cafetera Exprés 15 bar"), ROOM_TITLE);
        RoomsList rooms = Host.rooms(Host.phone(ANA), "Cafetera");
        // Pushes already recorded are skipped, so the deliveries below count only this test's
        // three.
        int from = server.pushes().size();
        Host.type(rooms, R.id.textPregunta, "¿Tiene garantía?");
        rooms.findViewById(R.id.sendPregunta).performClick();
        assertTrue(Host.idleUntil(() -> Host.text(rooms, R.id.textPregunta).isEmpty(), 5000));
        MessagesList chat = Host.chat(rooms, ROOM_TITLE);
        Host.send(chat, "¿Y con leche?");
        Host.send(chat, "¿Hace espuma?");
        // Both chat messages were pushed to the room's topic.
        assertEquals(2, server.pushesTo(ROOM).size());
        // On the sender's own phone the three pushes (the question and two messages) show nothing.
        assertEquals(3, Host.deliverPushes(server, from));
        assertEquals(0, notifications().size());

        Host.phone(ACME);
        // On the ACME user's phone the same three pushes become two notifications: one for the
        // seeded room, one for the new question.
        assertEquals(3, Host.deliverPushes(server, from));
        assertEquals(2, notifications().size());
        // The notification id is the first seven hex digits of the room id parsed as a base-16
        // number.
        Notification shown = shadowOf(manager()).getNotification(Integer.parseInt(ROOM.substring(0, 7), 16));
        assertEquals(ROOM_TITLE, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tienes 2 notificaciones", text(shown));
        // The grouped lines list the newest message first.
        assertArrayEquals(new String[]{"¿Hace espuma?", "¿Y con leche?"}, lines(shown));
        // The other notification is the new question's, and its room id is kept for the prefs
        // check below.
        Notification asked = notifications().get(notifications().get(0) == shown ? 1 : 0);
        assertEquals("Tienes 1 notificaciones", text(asked));
        String askedRoom = shadowOf(asked.contentIntent).getSavedIntent().getStringExtra("roomId");

        MessagesList opened = Host.tap(shown);
        assertEquals(ROOM_TITLE, ((TextView) opened.findViewById(R.id.titleMessages)).getText().toString());
        assertEquals(View.VISIBLE, opened.findViewById(R.id.privateButton).getVisibility());
        assertTrue(Host.texts(opened).contains("¿Hace espuma?"));

        // Firing the delete intent clears only that room's stored lines; the other room keeps its
        // single entry.
        app.sendBroadcast(shadowOf(shown.deleteIntent).getSavedIntent());
        Host.idleUntil(() -> false, 200);
        assertTrue(app.getSharedPreferences(ROOM, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(1, app.getSharedPreferences(askedRoom, Context.MODE_PRIVATE).getAll().size());
        // Delivering the last push again starts the dismissed room's count at one.
        Host.deliverPushes(server, server.pushes().size() - 1);
        assertEquals("Tienes 1 notificaciones", text(shadowOf(manager()).getNotification(Integer.parseInt(ROOM.substring(0, 7), 16))));

        // A token refresh sends the device token to the server, which stores it on the current
        // user.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertTrue(Host.idleUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(token(ACME)), 5000));
    }

    @Test
    public void aDataOnlyPushShowsNothingAndTapOnANewMemberPushOpensTheProductCard() {
        Host.phone(ANA);
        // A push with data but no notification part shows nothing.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(RemoteMessage.fromSend(
                "{\"to\":\"/topics/" + CAFETERA + "C\",\"data\":{\"idBarcode\":\"" + CAFETERA + "\",\"zoneNotify\":\"PRODUCT_CARD\"}}"));
        assertEquals(0, notifications().size());
        // The push a scan by another user sends to the product card's topic (ProductScan, ProductQr).
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(RemoteMessage.fromSend(
                "{\"to\":\"/topics/" + CAFETERA + "C\",\"notification\":{\"title\":\"Nuevo miembro\",\"body\":\"Luis se ha unido.\","
                        + "\"click_action\":\"MAIN_ACTIVITY\"},\"data\":{\"idBarcode\":\"" + CAFETERA + "\",\"zoneNotify\":\"PRODUCT_CARD\"}}"));
        // Tapping the new-member notification opens the product card, which then loads the product
        // title.
        ProductCard card = Host.tap(notifications().get(0));
        assertTrue(Host.idleUntil(() -> "Cafetera".contentEquals(((TextView) card.findViewById(R.id.product_title)).getText()), 5000));
    }

    // ---- the host's part ----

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

    private String token(String email) {
        // Finds the first user with this email; get() throws if there is none.
        return server.users().stream().filter(u -> email.equals(u.get("email").getAsString())).findFirst().get().get("token").getAsString();
    }
}
