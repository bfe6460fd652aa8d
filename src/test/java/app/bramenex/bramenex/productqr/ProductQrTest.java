/*
 * Tests the QR screen opened from the product list's floating menu, feeding it fake camera frames
 * through ProductScanTest's shared helpers. A test opens the camera with openCamera, puts a code
 * in view with show, then waits for the name dialog, the rooms screen or the server's saved scan.
 * tearDown calls cameraOff, so no frame or preview surface carries over into the next test. The
 * codes accepted here carry serial and idProducto as query-style parameters; other text gets a "no
 * compatible" dialog.
 */
package app.bramenex.bramenex.productqr;

import static app.bramenex.bramenex.productscan.ProductScanTest.nameDialog;
import static app.bramenex.bramenex.productscan.ProductScanTest.network;
import static app.bramenex.bramenex.productscan.ProductScanTest.openCamera;
import static app.bramenex.bramenex.productscan.ProductScanTest.roomsOpened;
import static app.bramenex.bramenex.productscan.ProductScanTest.savedScan;
import static app.bramenex.bramenex.productscan.ProductScanTest.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productscan.ProductScanTest;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.LongInt;

import backend.BackendServer;

import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The QR scan of a registered product and its help screen, from the product list. */
@RunWith(RobolectricTestRunner.class)
public class ProductQrTest {
    /**
     * LUIS is an account the server does not know yet and must be registered through startNewUser.
     * DISCO is used for the second-scanner push.
     */
    private static final String ANA = "ana@example.com", LUIS = "luis@example.com", CAFETERA = "8410000000122",
            DISCO = "8437000000013";
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @After
    public void tearDown() {
        // Clears the shown frame and destroys the preview surface left by the test.
        ProductScanTest.cameraOff();
    }

    @Test(timeout = 60000)
    public void qrOfANewProductIsNamedAndSavedWithItsCheckedSerial() throws Exception {
        // Before any scan, the help button is checked: it opens InfoQr with its text, and back
        // finishes it.
        ProductQr qr = openCamera(startNewUser(LUIS), R.id.menuQR);
        qr.findViewById(R.id.queCodigo).performClick();
        InfoQr help = Host.follow(qr);
        assertTrue(Host.texts(help).contains(help.getString(R.string.info_qr_texto)));
        help.onBackPressed();
        assertTrue(help.isFinishing());

        // Cafetera is new to luis. The name dialog comes prefilled with the server's name, and the
        // server's product png is already copied to the user's local jpg.
        show(BarcodeFormat.QR_CODE, "serial=SN1002&idProducto=" + CAFETERA);
        Dialog dialog = nameDialog();
        assertEquals("Cafetera Exprés 15 bar", ((EditText) dialog.findViewById(R.id.editDialog)).getText().toString());
        assertArrayEquals(server.file("products", CAFETERA + ".png"),
                Files.readAllBytes(new File(Constants.APATHPROD + CAFETERA + "_luis.jpg").toPath()));
        // Confirming opens the rooms and saves the scan with the photo path and name. SN1002 is
        // the serial the card test also accepts, so it is stored with valido "true".
        dialog.findViewById(R.id.dialogButtonR).performClick();

        assertEquals(CAFETERA, roomsOpened(qr).getStringExtra("idP"));
        JsonObject saved = savedScan(server, LUIS, CAFETERA, "pathFoto", CAFETERA + "_luis.jpg");
        assertEquals("Cafetera Exprés 15 bar", saved.get("producto").getAsString());
        assertEquals("SN1002", saved.get("serial").getAsString());
        assertEquals("true", saved.get("valido").getAsString());
    }

    @Test(timeout = 60000)
    public void qrOfAProductAlreadyInTheListOpensItsRooms() throws Exception {
        ProductQr qr = openCamera(Host.startApp(ANA), R.id.menuQR);
        // ana already has this product, so no dialog appears and the rooms open with the list's
        // title. AB12 does not validate, so the record keeps valido "false" and an empty serial.
        show(BarcodeFormat.QR_CODE, "serial=AB12&idProducto=" + CAFETERA);
        Intent rooms = roomsOpened(qr);
        assertEquals(CAFETERA, rooms.getStringExtra("idP"));
        assertEquals("Cafetera", rooms.getStringExtra("titProd"));
        assertEquals("", savedScan(server, ANA, CAFETERA, "valido", "false").get("serial").getAsString());
    }

    @Test(timeout = 60000)
    public void cameraAllowedOnAskingAndAnOtherQrShowsNoCompatibleUntilScanningResumes() throws Exception {
        Activity list = Host.startApp(ANA);
        ((FloatingActionMenu) list.findViewById(R.id.menu)).open(false);
        list.findViewById(R.id.menuQR).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.answerCamera(list, PackageManager.PERMISSION_GRANTED);
        ProductQr qr = Host.follow(list);
        ProductScanTest.surfaceCreated(qr);

        // A QR without the expected parameters gives the "no compatible" dialog and starts no
        // screen.
        show(BarcodeFormat.QR_CODE, "https://example.com/oferta");
        assertTrue(Host.idleUntil(() -> Host.latestDialog() != null && Host.latestDialog().isShowing()
                && Host.latestDialog().findViewById(R.id.dialogButton) != null, 15000));
        Dialog dialog = Host.latestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("BRAMENEX CODE (QR) no compatible"));
        assertNull(shadowOf(qr).peekNextStartedActivity());
        // The valid code is already in view while the dialog is up. The rooms open only after the
        // dialog is closed.
        show(BarcodeFormat.QR_CODE, "serial=AB12&idProducto=" + CAFETERA);
        dialog.findViewById(R.id.dialogButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(CAFETERA, roomsOpened(qr).getStringExtra("idP"));
    }

    @Test(timeout = 60000)
    public void scanningResumesAfterAnUnknownProductOrOfflineAndAnOldUserCountIsAskedAgain() throws Exception {
        ProductQr qr = openCamera(Host.startApp(ANA), R.id.menuQR);
        // ana had Disco five minutes ago, when the app counted its scanners (marta and her)
        MainActivity.cacheUsuProd.put(DISCO, new LongInt(System.currentTimeMillis() - 5 * 60000, "2"));

        // A product id the server does not know, with an extra lote parameter. The two seconds of
        // running have no assertion; scanning just has to carry on.
        show(BarcodeFormat.QR_CODE, "lote=7&serial=SN9&idProducto=8400000000001");
        Host.idleUntil(() -> false, 2000);
        // The network is dropped while DISCO is in view, which gives the network toast. Restoring
        // the network lets the same frame reach the name dialog.
        NetworkInfo online = network(qr, null);
        show(BarcodeFormat.QR_CODE, "serial=SN9&idProducto=" + DISCO);
        assertTrue(Host.idleUntil(() -> qr.getString(R.string.toast_problemas_red).equals(ShadowToast.getTextOfLatestToast()), 5000));
        network(qr, online);

        Dialog dialog = nameDialog();
        assertEquals("Canciones del puerto", ((EditText) dialog.findViewById(R.id.editDialog)).getText().toString());
        dialog.findViewById(R.id.dialogButtonR).performClick();
        assertEquals(DISCO, roomsOpened(qr).getStringExtra("idP"));
        // Exactly one push goes to the topic named DISCO plus "C".
        assertEquals(1, server.pushesTo(DISCO + "C").size());
    }

    /** Host.startApp for an account the server does not know: the app registers it, then opens the list. */
    private static Activity startNewUser(String email) {
        // Unlike Host.startApp, this signs in with a fresh Google account and builds MainActivity
        // directly. It waits up to 5000 ms for the screen MainActivity starts, then returns it.
        Host.addGoogleAccount(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        return Host.follow(main);
    }
}
