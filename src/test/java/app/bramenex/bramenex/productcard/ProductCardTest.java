/*
 * Drives the product card screen under Robolectric, opening it by clicking a row of the product
 * list started for a user and checking both what it shows and what reaches the backend server.
 * setUp takes the server from Host. Each test opens a card with openCard, acts on its views, then
 * waits with Host.idleUntil for the server's scan records and stored files to change. picture
 * plays a capture: the card starts ScanActivity, Host.camera answers it, and the result is handed
 * back to the card. scan fails the test when the server has no record of ana's Cafetera scan, so
 * every test that calls it relies on that record existing.
 */
package app.bramenex.bramenex.productcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.photos.ShowImages;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.scanlibrary.ScanConstants;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.scanlibrary.ScanActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The product card and its photo and ticket, reached from the product list. */
@RunWith(RobolectricTestRunner.class)
public class ProductCardTest {
    /**
     * FILE is the name the card uses for both a photo and a ticket: the product id, an underscore
     * and the email's local part, giving "8410000000122_ana.jpg". The tests look for it in the
     * local folders, in server storage and in the scan's pathFoto and pathTicket.
     */
    private static final String ANA = "ana@example.com", CAFETERA = "8410000000122", FILE = CAFETERA + "_ana.jpg";
    private BackendServer server;

    @Before
    public void setUp() {
        // Fetched before each test; scan and every server.file check read from this object.
        server = Host.server();
    }

    @Test
    public void cardShowsTheProductSavesItsTitleAndOpensItsRooms() {
        // The card opens with the product's stored title and its counts: one question and no
        // advice entries.
        ProductCard card = openCard(ANA, "Cafetera");
        assertEquals("Cafetera", Host.text(card, R.id.product_title));
        assertEquals("1", Host.text(card, R.id.totPreguntas));
        assertEquals("0", Host.text(card, R.id.totConsejos));
        // The two tabs are checked by their background colors, which differ: the questions tab has
        // 0xffffff00 and the advice tab has plain white, 0xffffffff.
        assertEquals(0xffffff00, ((ColorDrawable) card.findViewById(R.id.preguntas).getBackground()).getColor());
        assertEquals(0xffffffff, ((ColorDrawable) card.findViewById(R.id.consejos).getBackground()).getColor());

        EditText title = card.findViewById(R.id.product_title);
        title.setText("Cafetera de casa");
        // Pressing Enter in the title field is what saves the title. The wait polls the server's
        // scan for up to 5000 ms until producto holds the new text.
        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(Host.idleUntil(() -> "Cafetera de casa".equals(scan(ANA).get("producto").getAsString()), 5000));

        // The advice tab opens RoomsList with tipo "1" and the questions tab opens it with tipo
        // "0". Both carry the renamed title, so the rename also applies inside the card.
        card.findViewById(R.id.consejos).performClick();
        Intent rooms = shadowOf(card).getNextStartedActivity();
        assertEquals(RoomsList.class.getName(), rooms.getComponent().getClassName());
        assertEquals("1", rooms.getStringExtra("tipo"));
        assertEquals("Cafetera de casa", rooms.getStringExtra("titProd"));
        card.findViewById(R.id.preguntas).performClick();
        assertEquals("0", shadowOf(card).getNextStartedActivity().getStringExtra("tipo"));

        ViewPager pages = card.findViewById(R.id.columnas);
        // The ticket and photo buttons only move the columnas pager: the ticket is page 1 and the
        // photo is page 0.
        card.findViewById(R.id.ticketButton).performClick();
        assertEquals(1, pages.getCurrentItem());
        card.findViewById(R.id.fotoButton).performClick();
        assertEquals(0, pages.getCurrentItem());

        // Back finishes the card and also starts ProductsList explicitly, instead of just
        // returning to it.
        card.onBackPressed();
        assertTrue(card.isFinishing());
        assertEquals(ProductsList.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoIsShownStoredUploadedAndOpensFullScreenWithoutShare() throws Exception {
        // The permission is granted before the tap, so the photo button goes straight to the
        // picture screen without asking.
        grantCamera();
        ProductCard card = openCard(ANA, "Cafetera");
        card.findViewById(R.id.takePhotoButton).performClick();
        picture(card, true);

        // Once there is a photo, the placeholder hides and the image view shows. The drawable
        // loads later, hence the wait.
        assertEquals(View.GONE, card.findViewById(R.id.product_edit_photo).getVisibility());
        ImageView photo = card.findViewById(R.id.product_image);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertTrue(Host.idleUntil(() -> photo.getDrawable() != null, 5000));
        byte[] taken = Files.readAllBytes(new File(ScanConstants.IMAGE_PATH, FILE).toPath());
        // The capture written under ScanConstants.IMAGE_PATH must be copied byte for byte into
        // Constants.APATHPROD.
        assertArrayEquals(taken, Files.readAllBytes(new File(Constants.APATHPROD + FILE).toPath()));
        // The upload and the record update are awaited in one condition because they may finish in
        // either order.
        assertTrue(Host.idleUntil(() -> server.file("products", FILE) != null
                && FILE.equals(scan(ANA).get("pathFoto").getAsString()), 5000));
        assertArrayEquals(taken, server.file("products", FILE));
        // A product photo leaves pathTicket empty.
        assertEquals("", scan(ANA).get("pathTicket").getAsString());

        // Tapping the photo opens ShowImages full screen. For a product photo, the share button is
        // hidden.
        photo.performClick();
        ShowImages full = Host.follow(card);
        assertEquals(View.GONE, full.findViewById(R.id.shareButton).getVisibility());
        assertTrue(Host.idleUntil(() -> ((ImageView) full.findViewById(R.id.imagen)).getDrawable() != null, 5000));
    }

    @Test
    public void ticketTakenOnceThePermissionIsGrantedIsKeptAndCanBeShared() throws Exception {
        ProductCard card = openCard(ANA, "Cafetera");
        // Here the tap comes before the permission exists, so the card asks first. The grant is
        // set, then the answer is delivered, and only then does the picture screen open.
        card.findViewById(R.id.takeTicketButton).performClick();
        grantCamera();
        Host.answerCamera(card, PackageManager.PERMISSION_GRANTED);
        picture(card, true);

        assertEquals(View.VISIBLE, card.findViewById(R.id.product_ticket).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.product_edit_ticket).getVisibility());
        // A ticket goes to APATHTICK only. Nothing is written to APATHPROD or to the server's
        // products storage, and pathFoto stays empty.
        byte[] taken = Files.readAllBytes(new File(Constants.APATHTICK + FILE).toPath());
        assertFalse(new File(Constants.APATHPROD + FILE).exists());
        assertTrue(Host.idleUntil(() -> server.file("tickets", FILE) != null
                && FILE.equals(scan(ANA).get("pathTicket").getAsString()), 5000));
        assertArrayEquals(taken, server.file("tickets", FILE));
        assertNull(server.file("products", FILE));
        assertEquals("", scan(ANA).get("pathFoto").getAsString());

        card.findViewById(R.id.product_ticket).performClick();
        ShowImages full = Host.follow(card);
        // Share starts a chooser. The target intent wrapped in EXTRA_INTENT carries the ticket's
        // local file Uri as EXTRA_STREAM.
        full.findViewById(R.id.shareButton).performClick();
        Intent shared = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(Constants.APATHTICK + FILE)), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        // The back button returns to the list, which Host.follow hands back. On reopening, the
        // ticket is still shown and the photo placeholder is still visible because no photo was
        // taken.
        card.findViewById(R.id.backButton).performClick();
        ProductCard again = openCard(Host.follow(card), "Cafetera");
        assertEquals(View.VISIBLE, again.findViewById(R.id.product_ticket).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.product_edit_photo).getVisibility());
    }

    @Test
    public void noPictureLeavesTheCardAsItWas() {
        ProductCard card = openCard(ANA, "Cafetera");
        card.findViewById(R.id.takePhotoButton).performClick();
        // A denied permission only shows a toast; no activity is started.
        Host.answerCamera(card, PackageManager.PERMISSION_DENIED);
        assertEquals(card.getString(R.string.toast_permisos_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(card).getNextStartedActivity());

        grantCamera();
        card.findViewById(R.id.takePhotoButton).performClick();
        // With take false the camera gives no picture. The card stays as it was, with the
        // placeholder shown and no file saved.
        picture(card, false);
        assertEquals(View.VISIBLE, card.findViewById(R.id.product_edit_photo).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.product_image).getVisibility());
        assertFalse(new File(Constants.APATHPROD + FILE).exists());
        // The condition is never true, so this call just runs the app for 500 ms, giving any stray
        // upload time to appear before the absence checks.
        Host.idleUntil(() -> false, 500);
        assertNull(server.file("products", FILE));
        assertEquals("", scan(ANA).get("pathFoto").getAsString());
    }

    @Test
    public void serialIsCheckedOnlyForRegisteredProducts() {
        ProductCard card = openCard(ANA, "Cafetera");
        // For Cafetera the serial tab is shown and leads to page 2 of the pager.
        View serialTab = card.findViewById(R.id.snButton);
        assertEquals(View.VISIBLE, serialTab.getVisibility());
        serialTab.performClick();
        assertEquals(2, ((ViewPager) card.findViewById(R.id.columnas)).getCurrentItem());
        // A wrong serial gives a toast, keeps the tab and leaves valido as "false" on the server.
        Host.type(card, R.id.serialNumber, "SN9999");
        card.findViewById(R.id.verifyButton).performClick();
        assertEquals(card.getString(R.string.toast_numeroserie_incorrecto), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, serialTab.getVisibility());
        assertEquals("false", scan(ANA).get("valido").getAsString());

        // The correct serial shows a confirmation dialog. Within 8000 ms the tab disappears and
        // the pager drops to two pages, and the server records valido "true" with the serial.
        Host.type(card, R.id.serialNumber, "SN1002");
        card.findViewById(R.id.verifyButton).performClick();
        assertTrue(Host.texts(Host.latestDialog().getWindow().getDecorView()).contains("Número de serie correcto"));
        assertTrue(Host.idleUntil(() -> serialTab.getVisibility() == View.GONE, 8000));
        assertEquals(2, ((ViewPager) card.findViewById(R.id.columnas)).getAdapter().getCount());
        assertEquals("true", scan(ANA).get("valido").getAsString());
        assertEquals("SN1002", scan(ANA).get("serial").getAsString());

        card.onBackPressed();
        // Another product from the same list, "Mi novela", has no serial tab and two pages from
        // the start.
        ProductCard book = openCard(Host.follow(card), "Mi novela");
        assertEquals(View.GONE, book.findViewById(R.id.snButton).getVisibility());
        assertEquals(2, ((ViewPager) book.findViewById(R.id.columnas)).getAdapter().getCount());
    }

    @Test
    public void distributorWithTheRightSerialMovesToItsOwnPushTopic() {
        // Opening the card as the tienda account subscribes to the plain product-id topic. A
        // correct serial replaces it with the id plus "_tienda", the same id_localpart pattern as
        // FILE.
        ProductCard card = openCard("tienda@example.com", "Cafetera Exprés 15 bar");
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(CAFETERA));
        card.findViewById(R.id.snButton).performClick();
        // The result of this wait is not asserted; it only gives the serial page up to 2000 ms to
        // appear.
        Host.idleUntil(() -> card.findViewById(R.id.serialNumber) != null, 2000);
        Host.type(card, R.id.serialNumber, "SN1003");
        card.findViewById(R.id.verifyButton).performClick();
        assertTrue(Host.idleUntil(() -> card.findViewById(R.id.snButton).getVisibility() == View.GONE, 8000));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains(CAFETERA + "_tienda"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains(CAFETERA));
    }

    @Test
    public void cardOpensWithoutTheNetwork() {
        Activity list = Host.startApp(ANA);
        View title = Host.row(list.findViewById(R.id.RecProductsListView), R.id.LblTitulo, "Cafetera").findViewById(R.id.LblTitulo);
        // The phone loses its connection
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        title.performClick();
        ProductCard card = Host.follow(list);
        // Offline, the card still opens and shows the network toast. It falls back to two pages
        // with no serial tab.
        assertFalse(card.isFinishing());
        assertEquals(card.getString(R.string.toast_problemas_red), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, card.findViewById(R.id.snButton).getVisibility());
        assertEquals(2, ((ViewPager) card.findViewById(R.id.columnas)).getAdapter().getCount());
    }

    // ---- the user's and the host's part ----

    private static ProductCard openCard(String email, String title) {
        // Starts the app signed in as email, then opens the card from the product list.
        return openCard(Host.startApp(email), title);
    }

    private static ProductCard openCard(Activity list, String title) {
        // Host.row finds the list row whose LblTitulo text equals title. The click goes to that
        // title view, and Host.follow returns the activity the list started.
        Host.row(list.findViewById(R.id.RecProductsListView), R.id.LblTitulo, title).findViewById(R.id.LblTitulo).performClick();
        return Host.follow(list);
    }

    /** The picture screen the card opened asks the camera app, which answers; Android hands the result to the card. */
    private static void picture(ProductCard card, boolean take) {
        ScanActivity scan = Host.follow(card);
        Host.camera(scan, take);
        assertTrue(scan.isFinishing());
        // Robolectric does not route activity results by itself. receiveResult delivers
        // ScanActivity's result code and intent to the card, matched by the intent that started
        // it. Draining the main looper then runs the card's handling before the caller asserts.
        shadowOf(card).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantCamera() {
        // The grant is set on the application's shadow, so every screen's permission check sees
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private JsonObject scan(String email) {
        // Matches ana's record by email and product id, and throws AssertionError when none
        // exists, so a missing record fails the test cleanly.
        return server.scans().stream().filter(s -> email.equals(s.get("email").getAsString())
                && CAFETERA.equals(s.get("idProducto").getAsString())).findFirst().orElseThrow(AssertionError::new);
    }
}
