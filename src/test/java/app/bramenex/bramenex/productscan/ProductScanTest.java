/*
 * Tests the barcode screen opened from the product list's floating menu. It also holds the static
 * helpers that the QR and search tests reuse to open camera screens, show codes and wait for
 * results. A code is made visible to the app by drawing it with ZXing into a temporary png and
 * naming that file in the camera.frame system property. surfaceCreated keeps the preview's holder
 * in the static surface field so cameraOff can later clear the property and destroy that surface,
 * which every test class runs in tearDown. The waiting helpers poll with Host.idleUntil and fail
 * with a message when time runs out.
 */
package app.bramenex.bramenex.productscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The barcode scan and its help screen, from the product list. The host-part helpers below
 * (menu, camera, waits) serve the search and QR tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductScanTest {
    private static final String ANA = "ana@example.com", MOLINILLO = "8410000000238", DISCO = "8437000000013";
    /**
     * Static so the static helpers, called from other test classes too, can share it. It holds the
     * last preview surface created, and cameraOff sets it back to null.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder surface;
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @After
    public void tearDown() {
        cameraOff();
    }

    @Test(timeout = 60000)
    public void cameraRefusedThenKnownBarcodeOpensItsRoomsAndTheHelpScreenOpensAndCloses() throws Exception {
        Activity list = Host.startApp(ANA);
        ((FloatingActionMenu) list.findViewById(R.id.menu)).open(false);
        list.findViewById(R.id.menuScan).performClick();
        // A denied permission only shows a toast and starts nothing.
        Host.answerCamera(list, PackageManager.PERMISSION_DENIED);
        assertEquals(list.getString(R.string.toast_permisos_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        // The user then allows the camera in the settings and taps again.
        ProductScan scan = openCamera(list, R.id.menuScan);
        scan.findViewById(R.id.queCodigo).performClick();
        InfoScan help = Host.follow(scan);
        // The help screen shows its text and closes from its own back button.
        assertTrue(Host.texts(help).contains(help.getString(R.string.info_scan_texto)));
        help.findViewById(R.id.infoVolver).performClick();
        assertTrue(help.isFinishing());

        // This product is already in ana's list, so the rooms open straight away with the list's
        // title.
        show(BarcodeFormat.EAN_13, "8410000000122");
        Intent rooms = roomsOpened(scan);
        assertEquals("8410000000122", rooms.getStringExtra("idP"));
        assertEquals("Cafetera", rooms.getStringExtra("titProd"));
        // The server's scan count is still six after scanning a product already in the list.
        assertEquals(6, server.scans().size());
    }

    @Test(timeout = 60000)
    public void newBarcodeIsLookedUpNamedAndSavedWithItsPhoto() throws Exception {
        ProductScan scan = openCamera(Host.startApp(ANA), R.id.menuScan);
        // The server knows this product, so the dialog is prefilled with its name. Its png has
        // already been copied locally as the user's jpg before confirming.
        show(BarcodeFormat.EAN_13, MOLINILLO);
        Dialog dialog = nameDialog();
        assertEquals("Molinillo de café", ((EditText) dialog.findViewById(R.id.editDialog)).getText().toString());
        assertArrayEquals(server.file("products", MOLINILLO + ".png"),
                Files.readAllBytes(new File(Constants.APATHPROD + MOLINILLO + "_ana.jpg").toPath()));
        dialog.findViewById(R.id.dialogButtonR).performClick();

        assertEquals(MOLINILLO, roomsOpened(scan).getStringExtra("idP"));
        JsonObject saved = savedScan(server, ANA, MOLINILLO, "pathFoto", MOLINILLO + "_ana.jpg");
        assertEquals("Molinillo de café", saved.get("producto").getAsString());
    }

    @Test(timeout = 60000)
    public void nonNumericCodeIsIgnoredAndAShortOneIsPaddedTo13Digits() throws Exception {
        ProductScan scan = openCamera(Host.startApp(ANA), R.id.menuScan);
        int dialogs = ShadowDialog.getShownDialogs().size();
        // A code with letters is ignored: after a second of running, no dialog has been added and
        // no screen started.
        show(BarcodeFormat.CODE_128, "ABC-123");
        Host.idleUntil(() -> false, 1000);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(scan).peekNextStartedActivity());

        // A 12-digit UPC-A gains a leading zero, becoming "0036000291452". The server does not
        // know it, so the name starts empty, and the saved scan has no photo path.
        show(BarcodeFormat.UPC_A, "036000291452");
        Dialog dialog = nameDialog();
        EditText name = dialog.findViewById(R.id.editDialog);
        assertEquals("", name.getText().toString());
        name.setText("Zumo de naranja");
        dialog.findViewById(R.id.dialogButtonR).performClick();

        assertEquals("0036000291452", roomsOpened(scan).getStringExtra("idP"));
        JsonObject saved = savedScan(server, ANA, "0036000291452", "producto", "Zumo de naranja");
        assertEquals("", saved.get("pathFoto").getAsString());
    }

    @Test(timeout = 60000)
    public void scanningOfflineResumesOnceOnlineAndTheSecondScannerOfAProductIsAnnouncedOnce() throws Exception {
        ProductScan scan = openCamera(Host.startApp(ANA), R.id.menuScan);
        // The previous connection is kept so it can be restored once the offline toast has
        // appeared.
        NetworkInfo online = network(scan, null);
        show(BarcodeFormat.EAN_13, DISCO);
        assertTrue(Host.idleUntil(() -> scan.getString(R.string.toast_problemas_red).equals(ShadowToast.getTextOfLatestToast()), 5000));
        network(scan, online);

        // marta has the record: ana is its second scanner
        nameDialog().findViewById(R.id.dialogButtonR).performClick();
        assertEquals(DISCO, roomsOpened(scan).getStringExtra("idP"));
        // Exactly one push goes to the topic named after the product id plus "C".
        assertEquals(1, server.pushesTo(DISCO + "C").size());
    }

    // ---- the user's and the host's part, shared with the search and QR tests ----

    /** The phone's connection as the screen sees it is now this one (null: none); returns the one it had. */
    public static NetworkInfo network(Activity screen, NetworkInfo info) {
        ConnectivityManager net = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The old value is read before it is replaced, so the caller can restore it later.
        NetworkInfo had = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(info);
        return had;
    }

    /** The user opens the product list's floating menu and taps an item; returns the screen it opens. */
    public static <T extends Activity> T fromMenu(Activity list, int item) {
        ((FloatingActionMenu) list.findViewById(R.id.menu)).open(false);
        // The menu is opened first so its item can be tapped. Host.follow returns the screen the
        // list started.
        list.findViewById(item).performClick();
        return Host.follow(list);
    }

    /** A camera screen from the menu, the camera allowed and its preview surface created. */
    public static <T extends Activity> T openCamera(Activity list, int item) {
        // Granting before the tap means no permission request appears. Creating the surface lets
        // the screen start its camera preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        T screen = fromMenu(list, item);
        surfaceCreated(screen);
        return screen;
    }

    public static void surfaceCreated(Activity screen) {
        // Robolectric's fake holder keeps the callbacks the screen registered. Calling
        // surfaceCreated on each one plays what Android does when the preview appears.
        surface = shadowOf((SurfaceView) screen.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceCreated(surface);
    }

    /** The screen went away: its surface is destroyed and the camera sees nothing. */
    public static void cameraOff() {
        // Without a frame the camera sees nothing. Destroying the surface ends the preview, and
        // clearing the field keeps a later cameraOff from reaching a dead screen.
        System.clearProperty("camera.frame");
        if (surface != null) {
            for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceDestroyed(surface);
        }
        surface = null;
    }

    /** The camera now sees this code, drawn with ZXing's writer. */
    public static void show(BarcodeFormat format, String text) throws Exception {
        boolean square = format == BarcodeFormat.QR_CODE;
        // QR codes are drawn square at 300 by 300; linear barcodes at 400 by 200.
        BitMatrix code = new MultiFormatWriter().encode(text, format, square ? 300 : 400, square ? 300 : 200);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++) {
            // Set modules become black pixels and unset ones white.
            for (int y = 0; y < code.getHeight(); y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        }
        // The temporary file is removed when the JVM exits.
        File png = File.createTempFile("frame", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        // The frame reaches the camera through this property. It stays in view until another show
        // call or cameraOff.
        System.setProperty("camera.frame", png.getPath());
    }

    /** Waits for the dialog that asks for the product's name. */
    public static Dialog nameDialog() {
        // Only a showing dialog with the editDialog field counts, so other dialogs, such as "no
        // compatible", are not taken for it. The wait lasts up to 15000 ms.
        assertTrue("no name dialog", Host.idleUntil(() -> Host.latestDialog() != null && Host.latestDialog().isShowing()
                && Host.latestDialog().findViewById(R.id.editDialog) != null, 15000));
        return Host.latestDialog();
    }

    /** Waits until the screen opens the product's question rooms and closes. */
    public static Intent roomsOpened(Activity screen) {
        // The screen must have both started an activity and be finishing. The started activity
        // must be RoomsList with tipo "0", the questions rooms.
        assertTrue("no screen opened", Host.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null
                && screen.isFinishing(), 15000));
        Intent rooms = shadowOf(screen).getNextStartedActivity();
        assertEquals(RoomsList.class.getName(), rooms.getComponent().getClassName());
        assertEquals("0", rooms.getStringExtra("tipo"));
        return rooms;
    }

    /** Waits until the server holds the user's scan of the product with this value and returns it. */
    public static JsonObject savedScan(BackendServer server, String email, String id, String key, String value) {
        // The one-element array lets the lambda keep the match it found. A record counts only if
        // it has the key with exactly this string value.
        JsonObject[] found = new JsonObject[1];
        assertTrue("scan not saved: " + server.scans(), Host.idleUntil(() -> (found[0] = server.scans().stream()
                .filter(s -> email.equals(s.get("email").getAsString()) && id.equals(s.get("idProducto").getAsString())
                        && s.has(key) && value.equals(s.get(key).getAsString())).findFirst().orElse(null)) != null, 5000));
        return found[0];
    }
}
