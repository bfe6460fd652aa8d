/*
 * Robolectric tests of a company's suggestion thread as ANA meets it: a push is delivered to the
 * app's messaging service, and tapping the notification opens the suggestion carousel. They check
 * the carousel's items, the downloaded image, the streamed video, the read mark and local cache,
 * the ticket item's link to the product card, and hiding the thread from the thread list, all
 * against the BackendServer data. openFromPush and back act as the host and the user, and
 * hiddenFromAna reads whether the backend marked the thread hidden for ANA.
 */
package app.bramenex.bramenex.sugerencias;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.bramenex.bramenex.Host.item;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.VideoView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.notifications.MyFirebaseMessagingService;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A company's suggestion thread, reached from its push. */
@RunWith(RobolectricTestRunner.class)
public class SugerenciasTest {
    /**
     * CAFETERA is the product and topic of the push, THREAD the id of its suggestion room, and
     * TITLE the room's title.
     */
    private static final String ANA = "ana@example.com", CAFETERA = "8410000000122", THREAD = "5f0a1b2c3d4e5f6a7b8c9d10",
            TITLE = "Primeros pasos con tu cafetera";
    /**
     * cache is the thread's local copy and photo the image item's downloaded file, both in
     * APATHCHAT.
     */
    private final File cache = new File(Constants.APATHCHAT + THREAD + ".bin"), photo = new File(Constants.APATHCHAT + "filtro.png");
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @Test
    public void suggestionPushOpensTheCarouselWhoseTicketItemOpensTheCardAndTheThreadIsDeletedFromTheList() throws Exception {
        SugerenciasList carousel = openFromPush();
        // The title comes from the push's titProd data.
        assertEquals("Cafetera", Host.text(carousel, R.id.titleProduct));
        RecyclerView items = carousel.findViewById(R.id.RecSugerenciasView);
        // Each item shows its position out of the total, so this count must match the "n de 4"
        // labels.
        assertEquals(4, items.getAdapter().getItemCount());
        View first = item(items, 0);
        // An item shows its title, text, date and position.
        assertEquals(TITLE + "\nLlena el depósito con agua fría.\n2026-12-02_09:00:01\n1 de 4\n", Host.texts(first));
        // A plain item's media area starts no screen.
        first.findViewById(R.id.mediaSugerencia).performClick();
        assertNull(shadowOf(carousel).getNextStartedActivity());

        assertEquals(View.VISIBLE, item(items, 1).findViewById(R.id.imageSugerencia).getVisibility());
        // The image is downloaded into the chat folder with the bytes the backend serves.
        assertArrayEquals(server.file("sugerencias", "filtro.png"), Files.readAllBytes(photo.toPath()));
        VideoView video = item(items, 2).findViewById(R.id.videoSugerencia);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The video plays from its URL on the backend rather than from a local file.
        assertEquals("https://test.app.example/android/uploads/sugerencias/limpieza.mp4", shadowOf(video).getVideoURIString());
        // Viewing the items moves ANA's read mark to the last item's date; the backend stores it
        // in the underscore form, whichever of its two date forms the app sends.
        assertTrue(Host.idleUntil(() -> "2026-12-02_09:00:04".equals(server.readMark(THREAD, ANA)), 5000));
        // The items are also kept in the local cache.
        assertTrue(cache.exists());

        View ticket = item(items, 3);
        assertTrue(Host.texts(ticket).contains("4 de 4"));
        // The ticket item's media area opens the product card on its second page.
        ticket.findViewById(R.id.mediaSugerencia).performClick();
        ProductCard card = Host.follow(carousel);
        assertEquals(1, ((ViewPager) card.findViewById(R.id.columnas)).getCurrentItem());
        // On a longer carousel RecyclerView hands the ticket's holder to another item: its media area then opens nothing.
        RecyclerView.ViewHolder holder = items.findViewHolderForAdapterPosition(3);
        items.getAdapter().bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.mediaSugerencia).performClick();
        assertNull(shadowOf(carousel).getNextStartedActivity());

        // back returns to the thread list, which lists this one thread.
        ManualsList threads = back(carousel);
        assertEquals("Cafetera", Host.text(threads, R.id.textProd));
        RecyclerView rows = threads.findViewById(R.id.RecManualsView);
        // A long press on the row, then yes, hides the thread.
        rows.getChildAt(0).findViewById(R.id.manualLayout).performLongClick();
        Host.latestDialog().findViewById(R.id.dialogButtonR).performClick();
        // The test expects the hiding path: the room stays on the backend with ANA in its ocultos
        // list, so it drops out of her list.
        assertTrue(Host.idleUntil(() -> hiddenFromAna(), 5000));
        assertEquals(0, rows.getAdapter().getItemCount());
        // Hiding also deletes the thread's local cache.
        assertFalse(cache.exists());
    }

    @Test
    public void threadReopenedFromTheListShowsItsKeptItemsOnceAndNoKeepsIt() {
        SugerenciasList carousel = openFromPush();
        // The first visit must have finished marking all items read before the thread is reopened.
        assertTrue(Host.idleUntil(() -> "2026-12-02_09:00:04".equals(server.readMark(THREAD, ANA)), 5000));
        ManualsList threads = back(carousel);
        RecyclerView rows = threads.findViewById(R.id.RecManualsView);
        View row = rows.getChildAt(0).findViewById(R.id.manualLayout);
        row.performClick();
        SugerenciasList again = Host.follow(threads);
        RecyclerView items = again.findViewById(R.id.RecSugerenciasView);
        // Still four items: the kept ones are not shown a second time.
        assertEquals(4, items.getAdapter().getItemCount());
        assertTrue(Host.texts(item(items, 0)).contains(TITLE + "\nLlena el depósito con agua fría."));
        assertTrue(Host.texts(item(items, 3)).contains("Guarda el ticket"));

        row.performLongClick();
        Dialog ask = Host.latestDialog();
        // The left button answers no.
        ask.findViewById(R.id.dialogButtonL).performClick();
        assertFalse(ask.isShowing());
        Host.idleUntil(() -> false, 300);
        // After the no, ANA is not hidden, the row stays and the cache is kept.
        assertFalse(hiddenFromAna());
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(cache.exists());
    }

    // ---- the user's and the host's part ----

    /**
     * Ana's app runs; the company's backend publishes the thread and pushes it to the product's
     * topic; Google hands the push to the app; Ana taps the notification.
     */
    private SugerenciasList openFromPush() {
        Host.startApp(ANA);
        // The message is built from JSON like a push to the product's topic; its data carries the
        // zone, the room id, the product, a date and the product's title.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(RemoteMessage.fromSend(
                "{\"to\":\"/topics/" + CAFETERA + "\",\"notification\":{\"title\":\"Nueva sugerencia\",\"body\":\"" + TITLE
                        + "\",\"click_action\":\"MAIN_ACTIVITY\"},\"data\":{\"zoneNotify\":\"SUGERENCIAS_LIST\",\"idCom\":\"" + THREAD
                        + "\",\"idB\":\"" + CAFETERA + "\",\"fecha\":\"2026-12-02 09:00:00\",\"titProd\":\"Cafetera\"}}"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the first seven barcode digits read as hex: "8410000" gives
        // 0x8410000 = 138477568; seven hex digits always fit in an int.
        Notification shown = shadowOf(manager).getNotification(Integer.parseInt(CAFETERA.substring(0, 7), 16));
        // Tapping the notification is expected to open the carousel.
        return Host.tap(shown);
    }

    private static ManualsList back(SugerenciasList carousel) {
        // The back button leads to the thread list, which must show the thread's title as its only
        // row within 2000 ms.
        carousel.findViewById(R.id.backButton).performClick();
        ManualsList threads = Host.follow(carousel);
        RecyclerView rows = threads.findViewById(R.id.RecManualsView);
        assertTrue(Host.idleUntil(() -> rows.getChildCount() == 1, 2000));
        assertEquals(TITLE + "\n", Host.texts(rows.getChildAt(0).findViewById(R.id.LblTitulo)));
        return threads;
    }

    private boolean hiddenFromAna() {
        // get makes the test fail if the backend no longer holds the room at all.
        JsonObject thread = server.rooms().stream().filter(r -> THREAD.equals(r.get("idComunicacion").getAsString())).findFirst().get();
        // The check is a text search of the ocultos array for ANA's email.
        return thread.has("ocultos") && thread.getAsJsonArray("ocultos").toString().contains(ANA);
    }
}
