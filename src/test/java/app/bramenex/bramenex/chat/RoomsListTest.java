/*
 * Robolectric tests of a product's rooms screen: asking and advising, the invites shown when there
 * are no rooms, removing or leaving rooms, back navigation and restoring after the process ends.
 * Results are checked against the BackendServer, Firebase topic subscriptions and local chat
 * files. The class also holds the shared fixtures and the openRooms, longPress and room helpers
 * that MessagesListTest imports, so changes to them reach both test classes.
 */
package app.bramenex.bramenex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

/** A product's rooms, reached from the product list or the product card. */
@RunWith(RobolectricTestRunner.class)
public class RoomsListTest {
    /**
     * The seeded users; the product barcode, which is also its push topic; and the id and title of
     * the seeded question room. A fresh server holds two rooms, and PREGUNTA is one of them.
     */
    static final String ANA = "ana@example.com", ACME = "acme@example.com", CAFETERA = "8410000000122",
            PREGUNTA = "5f0a1b2c3d4e5f6a7b8c9d01", TITULO = "¿Cuánto tarda en calentar?";
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @Test
    public void aQuestionOpensARoomAtTheTopPushedToTheProductAndItsDistributor() {
        RoomsList rooms = openRooms(ANA, "Cafetera");
        View seeded = Host.row(rooms.findViewById(R.id.RecView), R.id.LblTitulo, TITULO);
        // The seeded room shows one new message, and its creator as "Yo" because it is this user's
        // own.
        assertEquals("1", ((TextView) seeded.findViewById(R.id.LblCountNew)).getText().toString());
        assertEquals("Yo", ((TextView) seeded.findViewById(R.id.LblCreador)).getText().toString());

        Host.type(rooms, R.id.textPregunta, "¿Hace espuma?");
        rooms.findViewById(R.id.sendPregunta).performClick();
        // The new room must reach the list: two rows, with the newest first.
        assertTrue(Host.idleUntil(() -> titles(rooms, R.id.RecView).size() == 2, 5000));
        assertEquals("¿Hace espuma?", titles(rooms, R.id.RecView).get(0));
        JsonObject room = room(server, "titulo", "¿Hace espuma?");
        assertEquals("pregunta", room.get("tipo").getAsString());
        assertEquals("ana", room.get("creador").getAsString());
        String id = room.get("idComunicacion").getAsString();
        // A new question is pushed to both the product topic and its "_tienda" topic, each
        // carrying the room id.
        for (String topic : new String[]{CAFETERA, CAFETERA + "_tienda"}) {
            JsonObject push = server.pushesTo(topic).get(0);
            assertEquals("Una nueva pregunta", push.get("title").getAsString());
            assertEquals("Ana pregunta:  \"¿Hace espuma?\"", push.get("body").getAsString());
            assertEquals(id, push.getAsJsonObject("data").get("roomId").getAsString());
        }
        // The asker subscribes to the new room's topic to get its replies.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(id));
    }

    @Test
    public void anEmptyTextSendsNothing() {
        RoomsList rooms = openRooms(ANA, "Cafetera");
        rooms.findViewById(R.id.sendPregunta).performClick();
        ((TabHost) rooms.findViewById(R.id.tabHost)).setCurrentTab(1);
        rooms.findViewById(R.id.sendConsejo).performClick();
        Host.idleUntil(() -> false, 1000);
        // Nothing was created or pushed: still the two seeded rooms.
        assertEquals(2, server.rooms().size());
        assertTrue(server.pushes().isEmpty());
    }

    @Test
    public void withNoRoomsTheInviteShowsByHowManyHaveTheProductAndSharesTheApp() {
        // Ana is the only one with the novel; four people have the coffee maker, which has no advice
        RoomsList rooms = openRooms(ANA, "Mi novela");
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.noPreguntas).getVisibility());
        // With no questions, the invite text for being the product's only user is shown.
        assertEquals(rooms.getString(R.string.unico_usuario_preguntas), Host.text(rooms, R.id.LblTituloP));
        rooms.findViewById(R.id.noPregButton).performClick();
        // The invite button starts a chooser wrapping an ACTION_SEND with the app's store link.
        Intent chooser = shadowOf(rooms).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=app.bramenex.bramenex"));

        rooms = openRooms(ANA, "Cafetera");
        ((TabHost) rooms.findViewById(R.id.tabHost)).setCurrentTab(1);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.noConsejos).getVisibility());
        assertEquals(rooms.getString(R.string.sinconsejos), Host.text(rooms, R.id.LblTituloC));
        // The coffee maker has no advice, so its advice list is hidden and the empty notice shows.
        assertEquals(View.GONE, rooms.findViewById(R.id.RecView1).getVisibility());
    }

    @Test
    public void longPressAndYesRemovesARoomAndItsFilesAndLeavingAPrivateOnePostsTheLeaveFirst() throws Exception {
        // On Acme's phone: a private chat with Ana from her question
        MessagesList chat = Host.chat(Host.rooms(Host.phone(ACME), "Cafetera Exprés 15 bar"), TITULO);
        chat.findViewById(R.id.privateButton).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000));
        String privado = room(server, "descripcion", "PRIVADO").get("idComunicacion").getAsString();
        Activity list = Host.phone(ANA);
        // A photo file, a cached message list naming it and a topic subscription for PREGUNTA let
        // the final delete be checked clearing all three.
        File photo = new File(Constants.APATHCHAT + "foto.jpg");
        photo.createNewFile();
        List<Messages> cached = new ArrayList<>();
        cached.add(new Messages("m1", "ana", "", "Tuesday 01/12/2026", "foto.jpg", "", "null", 1, "2026/12/01 10:01:00", "3d85c6", "Ana"));
        MessagesList.saveToFileSystem(new Gson().toJson(cached), PREGUNTA);
        FirebaseMessaging.getInstance().subscribeToTopic(PREGUNTA);

        RoomsList rooms = Host.rooms(list, "Cafetera");
        View row = Host.row(rooms.findViewById(R.id.RecView), R.id.LblTituloSpecial, "Chat Privado con Acme y Tienda Centro");
        Dialog dialog = longPress(row);
        // The long press opens the confirm dialog; its left button cancels and leaves both rows in
        // place.
        assertEquals(rooms.getString(R.string.rooms_list_dialog), ((TextView) dialog.findViewById(R.id.textDialog)).getText().toString());
        dialog.findViewById(R.id.dialogButtonL).performClick();
        assertEquals(2, titles(rooms, R.id.RecView).size());

        longPress(row).findViewById(R.id.dialogButtonR).performClick();
        // Leaving a private room hides it for this user in ocultos and posts a leave message,
        // rather than deleting the room.
        assertTrue(Host.idleUntil(() -> room(server, "descripcion", "PRIVADO").has("ocultos") && !server.messages(privado).isEmpty(), 5000));
        assertEquals("[\"ana@example.com\"]", room(server, "descripcion", "PRIVADO").get("ocultos").toString());
        JsonObject leave = server.messages(privado).get(0);
        // The leave message's author is "D_" plus the user name, and its text is only the tail of
        // the sentence.
        assertEquals("D_ana", leave.get("autor").getAsString());
        assertEquals(" ha dejado la sala", leave.get("texto").getAsString());
        assertEquals(List.of(TITULO), titles(rooms, R.id.RecView));

        longPress(Host.row(rooms.findViewById(R.id.RecView), R.id.LblTitulo, TITULO)).findViewById(R.id.dialogButtonR).performClick();
        // Two rooms again: two seeded, one private added, then PREGUNTA removed.
        assertTrue(Host.idleUntil(() -> server.rooms().size() == 2, 5000));
        assertNull(room(server, "idComunicacion", PREGUNTA));
        // Deleting the room also removes its .bin message cache and the photo it referenced, and
        // unsubscribes its topic.
        assertFalse(new File(Constants.APATHCHAT + PREGUNTA + ".bin").exists() || photo.exists());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(PREGUNTA));
        assertTrue(titles(rooms, R.id.RecView).isEmpty());
    }

    @Test
    public void theCardOpensTheAdviceTabAndBackReturnsToTheCardOrTheListTheRoomsWereOpenedFrom() {
        // On Acme's phone: an advice about the coffee maker
        RoomsList acme = Host.rooms(Host.phone(ACME), "Cafetera Exprés 15 bar");
        ((TabHost) acme.findViewById(R.id.tabHost)).setCurrentTab(1);
        Host.type(acme, R.id.textConsejo, "Descalcifica cada mes");
        acme.findViewById(R.id.sendConsejo).performClick();
        assertTrue(Host.idleUntil(() -> room(server, "titulo", "Descalcifica cada mes") != null, 5000));
        Activity list = Host.phone(ANA);
        // Tapping the title on the product row opens the product card rather than the rooms.
        Host.row(list.findViewById(R.id.RecProductsListView), R.id.LblTitulo, "Cafetera").findViewById(R.id.LblTitulo).performClick();
        ProductCard card = Host.follow(list);
        card.findViewById(R.id.consejos).performClick();
        RoomsList rooms = Host.follow(card);
        // Rooms opened from the card's consejos button show the advice list.
        assertEquals(List.of("Descalcifica cada mes"), titles(rooms, R.id.RecView1));
        assertEquals(View.GONE, rooms.findViewById(R.id.noConsejos).getVisibility());
        rooms.onBackPressed();
        // Back from rooms opened by the card starts the card again for the same barcode.
        Intent back = shadowOf(rooms).getNextStartedActivity();
        assertEquals(ProductCard.class.getName(), back.getComponent().getClassName());
        assertEquals(CAFETERA, back.getStringExtra("idBarcode"));

        rooms = openRooms(ANA, "Cafetera");
        rooms.findViewById(R.id.backButton).performClick();
        // Opened from the list, the back button starts ProductsList and finishes the rooms screen.
        assertEquals(ProductsList.class.getName(), shadowOf(rooms).getNextStartedActivity().getComponent().getClassName());
        assertTrue(rooms.isFinishing());
    }

    @Test
    public void restoredOfflineAfterTheAppWasEndedTheRoomsShowOnceTheNetworkIsBack() {
        Intent shown = openRooms(ANA, "Cafetera").getIntent();
        Host.phone(ANA);
        // Android ended the app in the background and brings the rooms back alone, with no network
        MainActivity.email = MainActivity.user = MainActivity.token = MainActivity.nick = MainActivity.color = null;
        // The current network info is kept so it can be restored once the screen has been built
        // offline.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        RoomsList rooms = Robolectric.buildActivity(RoomsList.class, shown).setup().get();
        network.setActiveNetworkInfo(online);
        // 21 s on the clock lets the screen's next refresh run with the network back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(List.of(TITULO), titles(rooms, R.id.RecView));
    }

    // ---- the user's part ----

    /** Starts the app as this user and taps the messages of a product in the list. */
    static RoomsList openRooms(String email, String product) {
        return Host.rooms(Host.startApp(email), product);
    }

    /**
     * Covers only the rows laid out in the RecyclerView; a row whose LblTitulo is hidden adds ""
     * so it still counts.
     */
    private static List<String> titles(RoomsList rooms, int list) {
        RecyclerView rows = rooms.findViewById(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.LblTitulo);
            titles.add(title.isShown() ? title.getText().toString() : "");
        }
        return titles;
    }

    static Dialog longPress(View row) {
        row.performLongClick();
        // The dialog returned is the latest one Robolectric saw, which is the one the long press
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    static JsonObject room(BackendServer server, String key, String value) {
        // The first room whose value at key equals value, or null if none matches; each room
        // checked needs that key.
        return server.rooms().stream().filter(r -> value.equals(r.get(key).getAsString())).findFirst().orElse(null);
    }
}
