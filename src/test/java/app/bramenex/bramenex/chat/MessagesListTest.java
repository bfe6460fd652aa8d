/*
 * Robolectric tests that drive the chat screen end to end against the BackendServer from
 * Host.server(), comparing what the server stores (messages, read marks, typing flags, pushes,
 * rooms) with what the screen shows. Most tests reach a room through the chat helper, which opens
 * a user's phone, the product's rooms and the seeded question; the fixtures and the openRooms,
 * longPress and room helpers come from RoomsListTest. Checks on the screen go through poll, which
 * moves the main looper's clock forward a second per try so the chat can refresh. Checks on the
 * server use Host.idleUntil alone.
 */
package app.bramenex.bramenex.chat;

import static app.bramenex.bramenex.chat.RoomsListTest.ACME;
import static app.bramenex.bramenex.chat.RoomsListTest.ANA;
import static app.bramenex.bramenex.chat.RoomsListTest.PREGUNTA;
import static app.bramenex.bramenex.chat.RoomsListTest.TITULO;
import static app.bramenex.bramenex.chat.RoomsListTest.longPress;
import static app.bramenex.bramenex.chat.RoomsListTest.openRooms;
import static app.bramenex.bramenex.chat.RoomsListTest.room;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.photos.ShowImages;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The chat of a room, reached from the product list through the product's rooms. */
@RunWith(RobolectricTestRunner.class)
// A tall screen: every message of these short chats is in view
@Config(qualifiers = "h1200dp")
public class MessagesListTest {
    /**
     * Text of the answer already in the seeded room PREGUNTA: it shows that cached messages are
     * displayed, and it locates that message's row.
     */
    private static final String RESPUESTA = "Unos 30 segundos desde el encendido.";
    private BackendServer server;

    @Before
    public void setUp() {
        // The tests below expect PREGUNTA to start with exactly one message, so one send makes the
        // count 2.
        server = Host.server();
    }

    @Test
    public void aRoomShowsCachedAndNewMessagesMarksThemReadAndTakesText() {
        ProductsList list = (ProductsList) Host.phone(ANA);
        // Product row badge before the room is opened, compared with "4" at the end once the room
        // has been read.
        assertEquals("5", unread(list));
        MessagesList chat = Host.chat(Host.rooms(list, "Cafetera"), TITULO);
        assertTrue(Host.texts(chat).contains(RESPUESTA));
        // Opening the chat moves this user's read mark on the server to the newest message already
        // stored.
        assertEquals("2026-12-01_10:05:00", server.readMark(PREGUNTA, ANA));

        // A blank text and a send click must post nothing, or the wait for exactly two messages
        // below would fail.
        Host.type(chat, R.id.textSendChat, "  ");
        chat.findViewById(R.id.sendMessage).performClick();
        Host.send(chat, "¿Y el vapor?");
        // Sending is asynchronous: wait up to 5 s for the seeded message plus this one.
        assertTrue(Host.idleUntil(() -> server.messages(PREGUNTA).size() == 2, 5000));
        JsonObject sent = server.messages(PREGUNTA).get(1);
        assertEquals("ana", sent.get("autor").getAsString());
        assertEquals("¿Y el vapor?", sent.get("texto").getAsString());
        // The push to the room's topic carries the message text as its body.
        assertEquals("¿Y el vapor?", server.pushesTo(PREGUNTA).get(0).get("body").getAsString());
        // The user's own messages show under "Yo" in place of a nick, followed by the text.
        assertTrue(poll(() -> Host.texts(chat).contains("Yo\n¿Y el vapor?")));
        View nick = Host.row(chat.findViewById(R.id.RecMessagesView), R.id.LblTexto, "¿Y el vapor?").findViewById(R.id.LblNick);
        // The nick label's background is filled with the sender's colour, opaque ARGB 0xff3d85c6.
        assertEquals(0xff3d85c6, ((GradientDrawable) nick.getBackground()).getColor().getDefaultColor());

        // Acme answers from his phone, then Ana has hers back
        Host.send(chat(ACME, "Cafetera Exprés 15 bar"), "Dos minutos");
        // A new screen for the same room loads it again, now with the ACME user's reply.
        MessagesList again = chat(ANA, "Cafetera");
        String shown = Host.texts(again);
        // A day line before the first message of each day only
        String today = Constants.sdfEE.format(new Date());
        // Capitalises the first letter, as the day line is shown.
        today = today.substring(0, 1).toUpperCase() + today.substring(1);
        // Expected order: the cached answer, today's day line, then both new messages with no
        // second line because they share the day.
        assertTrue(shown, shown.contains(RESPUESTA + "\n" + today + "\nYo\n¿Y el vapor?\nDos minutos"));
        // After reading, the mark equals the date of the third and last message in the room.
        assertEquals(server.messages(PREGUNTA).get(2).get("fecha").getAsString(), server.readMark(PREGUNTA, ANA));

        // Back from the chat to the rooms, then from the rooms to the product list, where the
        // badge is one lower than at the start.
        again.onBackPressed();
        RoomsList back = Host.follow(again);
        back.onBackPressed();
        assertEquals("4", unread(Host.follow(back)));
    }

    @Test
    public void theDotsShowWhileAnotherUserTypesAndTheUsersOwnTypingIsMarked() {
        MessagesList acme = chat(ACME, "Cafetera Exprés 15 bar");
        Host.type(acme, R.id.textSendChat, "Ho");
        // Typing in the box sets the user's typing flag on the server, and clearing the box
        // removes it again.
        assertTrue(Host.idleUntil(() -> server.typing(PREGUNTA).contains("acme"), 5000));
        Host.type(acme, R.id.textSendChat, "");
        assertTrue(Host.idleUntil(() -> server.typing(PREGUNTA).isEmpty(), 5000));
        Host.type(acme, R.id.textSendChat, "Dos");
        assertTrue(Host.idleUntil(() -> server.typing(PREGUNTA).contains("acme"), 5000));

        // On Ana's phone, while Acme is still writing
        MessagesList chat = chat(ANA, "Cafetera");
        // The other phone shows progressContainer while the server still lists the ACME user as
        // typing.
        assertTrue(poll(() -> chat.findViewById(R.id.progressContainer).getVisibility() == View.VISIBLE));

        // Acme writes it again, reads it over and sends it: the mark goes, and so do the dots
        acme = chat(ACME, "Cafetera Exprés 15 bar");
        Host.type(acme, R.id.textSendChat, "Dos minutos");
        // The condition is never true, so this only lets a second pass between typing and sending.
        Host.idleUntil(() -> false, 1000);
        acme.findViewById(R.id.sendMessage).performClick();
        // Sending clears the typing flag and adds the message, so both must hold together.
        assertTrue(Host.idleUntil(() -> server.typing(PREGUNTA).isEmpty() && server.messages(PREGUNTA).size() == 2, 5000));
        MessagesList after = chat(ANA, "Cafetera");
        assertTrue(poll(() -> Host.texts(after).contains("Dos minutos")));
        // With no one typing, the dots are hidden.
        assertEquals(View.GONE, after.findViewById(R.id.progressContainer).getVisibility());
    }

    @Test
    public void aPhotoTakenIsUploadedSentWithItsCaptionShownAndOpensFullScreen() throws Exception {
        // Camera permission is granted up front so the clip leads straight to the picture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessagesList chat = chat(ANA, "Cafetera");
        MessagePhoto photo = takePhoto(chat, true);
        Host.type(photo, R.id.textPhoto, "Así sale");
        photo.findViewById(R.id.sendPhoto).performClick();
        // The send button ends MessagePhoto with RESULT_OK, the stored file name in urlP and the
        // caption in textP.
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Intent result = shadowOf(photo).getResultIntent();
        String name = result.getStringExtra("urlP");
        assertEquals("Así sale", result.getStringExtra("textP"));
        File stored = new File(Constants.APATHCHAT + name);
        // The upload under "chat" on the server matches the local copy in APATHCHAT byte for byte.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), server.file("chat", name));

        // Robolectric does not return the result on its own; receiveResult hands it to the chat,
        // which then posts the photo message.
        shadowOf(chat).receiveResult(new Intent(chat, MessagePhoto.class), Activity.RESULT_OK, result);
        assertTrue(Host.idleUntil(() -> server.messages(PREGUNTA).size() == 2, 5000));
        // The posted message names the picture by its file name in pathFoto.
        assertEquals(name, server.messages(PREGUNTA).get(1).get("pathFoto").getAsString());
        assertEquals("Así sale", server.pushesTo(PREGUNTA).get(0).get("body").getAsString());
        assertTrue(poll(() -> Host.texts(chat).contains("Así sale")));
        View shown = Host.row(chat.findViewById(R.id.RecMessagesView), R.id.LblTexto, "Así sale").findViewById(R.id.LblFoto);
        assertEquals(View.VISIBLE, shown.getVisibility());

        // Tapping the picture opens ShowImages on the local path, with sharing hidden.
        shown.performClick();
        ShowImages full = Host.follow(chat);
        assertEquals(stored.getPath(), full.getIntent().getStringExtra("imagen"));
        assertEquals(View.GONE, full.findViewById(R.id.shareButton).getVisibility());
    }

    @Test
    public void aCancelledPictureOrBackOnThePictureSendsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessagesList chat = chat(ANA, "Cafetera");
        // A cancelled camera ends the picture screen at once with RESULT_CANCELED.
        MessagePhoto photo = takePhoto(chat, false);
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());

        photo = takePhoto(chat, true);
        // Back after a picture was taken also cancels.
        photo.onBackPressed();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
        // Gives any stray send half a second to reach the server; the room must still hold only
        // the seeded message.
        Host.idleUntil(() -> false, 500);
        assertEquals(1, server.messages(PREGUNTA).size());
    }

    @Test
    public void theCompanyOpensAPrivateChatFromAUsersRoom() {
        MessagesList chat = chat(ACME, "Cafetera Exprés 15 bar");
        // The company's side of a user's question gets the button that opens a private chat.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.privateButton).getVisibility());
        chat.findViewById(R.id.privateButton).performClick();
        // Creating the private room takes server round trips before the new chat starts, so this
        // waits up to 10 s.
        assertTrue(Host.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000));
        MessagesList privado = Host.follow(chat);
        assertEquals("Chat Privado con Ana y Tienda Centro", Host.text(privado, R.id.titleMessages));
        assertEquals(View.VISIBLE, privado.findViewById(R.id.privateChat).getVisibility());
        JsonObject room = room(server, "descripcion", "PRIVADO");
        // The stored room lists creator, user, company and distributor in that order.
        assertEquals(List.of("ana", "acme", "acme", "tienda"), List.of(room.get("creador").getAsString(),
                room.get("usuario").getAsString(), room.get("empresa").getAsString(), room.get("distribuidor").getAsString()));
        String id = room.get("idComunicacion").getAsString();
        // The opened chat is bound to the new room's id.
        assertEquals(id, privado.getIntent().getStringExtra("roomId"));

        // Ana leaves it on her phone; back on Acme's, the chat tells so in a notice of its own, not as a message
        RoomsList rooms = Host.rooms(Host.phone(ANA), "Cafetera");
        // Long press on the private row, then the dialog's right button to confirm leaving.
        longPress(Host.row(rooms.findViewById(R.id.RecView), R.id.LblTituloSpecial, "Chat Privado con Acme y Tienda Centro"))
                .findViewById(R.id.dialogButtonR).performClick();
        // Leaving posts a message in the private room, so the room stops being empty.
        assertTrue(Host.idleUntil(() -> !server.messages(id).isEmpty(), 5000));
        rooms = Host.rooms(Host.phone(ACME), "Cafetera Exprés 15 bar");
        Host.row(rooms.findViewById(R.id.RecView), R.id.LblTituloSpecial, "Chat Privado con Ana y Tienda Centro").performClick();
        MessagesList again = Host.follow(rooms);
        assertTrue(poll(() -> Host.texts(again).contains("Ana ha dejado la sala")));
        View notice = Host.row(again.findViewById(R.id.RecMessagesView), R.id.LblAviso, "Ana ha dejado la sala");
        // The leave message is drawn as a notice row with its messageBox hidden.
        assertEquals(View.GONE, notice.findViewById(R.id.messageBox).getVisibility());
    }

    @Test
    public void offlineAPrivateChatStaysListedAndStillOpens() {
        MessagesList chat = chat(ACME, "Cafetera Exprés 15 bar");
        chat.findViewById(R.id.privateButton).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null, 10000));
        RoomsList rooms = Host.rooms(Host.phone(ANA), "Cafetera");
        RecyclerView rows = rooms.findViewById(R.id.RecView);
        Host.row(rows, R.id.LblTituloSpecial, "Chat Privado con Acme y Tienda Centro");

        // The phone loses its network, and the list polls again while Ana looks at it
        shadowOf(rooms.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // 21 s on the clock lets the rooms list refresh again while offline; the private row must
        // survive it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Row order isn't asserted, so the private row is whichever of the first two shows
        // specialUser.
        View privado = Host.item(rows, 0).findViewById(R.id.specialUser).isShown() ? Host.item(rows, 0) : Host.item(rows, 1);
        assertTrue(privado.findViewById(R.id.specialUser).isShown());
        privado.performClick();
        MessagesList opened = Host.follow(rooms);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.privateChat).getVisibility());
    }

    @Test
    public void aChatAndroidRestoresAfterEndingTheAppReloadsTheUserAndWritesAsThem() {
        Intent shown = chat(ANA, "Cafetera").getIntent();
        Host.phone(ANA);
        // Android ended the app in the background and now brings the chat back alone
        MainActivity.email = MainActivity.user = MainActivity.token = MainActivity.nick = MainActivity.color = null;
        // The chat is rebuilt from its saved intent alone, with no MainActivity before it.
        MessagesList chat = Robolectric.buildActivity(MessagesList.class, shown).setup().get();
        assertTrue(Host.texts(chat).contains(RESPUESTA));
        Host.send(chat, "¿Y el vapor?");
        assertTrue(Host.idleUntil(() -> server.messages(PREGUNTA).size() == 2, 5000));
        JsonObject sent = server.messages(PREGUNTA).get(1);
        // The sent message carries the reloaded user's email, author and nick.
        assertEquals(List.of(ANA, "ana", "Ana"), List.of(sent.get("email").getAsString(), sent.get("autor").getAsString(), sent.get("nick").getAsString()));
    }

    @Test
    public void theDistributorReadsPublicRoomsWithoutWritingButMayGoPrivate() {
        // The distributor account opens the same product.
        RoomsList rooms = openRooms("tienda@example.com", "Cafetera Exprés 15 bar");
        // The distributor gets neither the question bar on the rooms nor the send bar in a chat,
        // but does get the private button.
        assertEquals(View.GONE, rooms.findViewById(R.id.askBar).getVisibility());
        MessagesList chat = Host.chat(rooms, TITULO);
        assertTrue(Host.texts(chat).contains(RESPUESTA));
        assertEquals(View.GONE, chat.findViewById(R.id.chatBar).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.privateButton).getVisibility());
    }

    @Test
    public void aLongPressDeletesAMessageOnThisDeviceOnlyAndItStaysGone() {
        Host.send(chat(ACME, "Cafetera Exprés 15 bar"), "Dos minutos");
        MessagesList chat = chat(ANA, "Cafetera");
        // The long press marks the message for deletion through the static MainActivity.deleted
        // flag.
        Host.row(chat.findViewById(R.id.RecMessagesView), R.id.LblTexto, RESPUESTA).performLongClick();
        assertTrue(MainActivity.deleted);
        // The row goes once its animation ends, and the chat's next poll saves the list
        assertTrue(poll(() -> !Host.texts(chat).contains(RESPUESTA) && !MainActivity.deleted));

        chat.findViewById(R.id.backButton).performClick();
        // Back to the rooms, then open the same room again from there.
        MessagesList again = Host.chat(Host.follow(chat), TITULO);
        assertTrue(Host.texts(again).contains(TITULO));
        assertFalse(Host.texts(again).contains(RESPUESTA));
        assertTrue(Host.texts(again).contains("Dos minutos"));
        // The server still holds both messages, so the deletion stayed on this device.
        assertEquals(2, server.messages(PREGUNTA).size());
    }

    // ---- helpers ----

    /** The phone handed to this user, who opens the seeded question about the product. */
    private static MessagesList chat(String email, String product) {
        // Each call opens a new phone for the user, so a second call gives a fresh screen that
        // loads the room again.
        return Host.chat(Host.rooms(Host.phone(email), product), TITULO);
    }

    /** Lets the chat poll the server, a second of its clock at a time, until the condition holds. */
    private static boolean poll(BooleanSupplier condition) {
        // Each try advances the main looper a second before checking, and idleUntil stops after
        // 15000 ms in all.
        return Host.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        }, 15000);
    }

    /** The clip opens the picture screen, and the camera app takes a picture or is cancelled. */
    private static MessagePhoto takePhoto(MessagesList chat, boolean take) {
        // The clip button starts MessagePhoto; Host.camera then answers its camera request with a
        // picture or a cancel.
        chat.findViewById(R.id.clipSendChat).performClick();
        MessagePhoto photo = Host.follow(chat);
        Host.camera(photo, take);
        return photo;
    }

    /**
     * Reads the unread count badge on the "Cafetera" row of the product list.
     */
    private static String unread(ProductsList list) {
        View row = Host.row(list.findViewById(R.id.RecProductsListView), R.id.LblTitulo, "Cafetera");
        return ((TextView) row.findViewById(R.id.mensajesNum)).getText().toString();
    }
}
