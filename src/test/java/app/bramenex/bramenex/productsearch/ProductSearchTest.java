/*
 * Robolectric tests of the keyword product search, each opened from the product list's menu after
 * starting the app as ANA, with assertions on what the BackendServer then holds. The helpers
 * search and add act as the user: search types a keyword, taps the search button and waits for the
 * result rows, and add taps a row's add button and confirms. After a confirmed add, the tests
 * follow the name dialog, the rooms screen the search starts, and the stored scan, photo and
 * pushes. The last test checks the API URL getters when no keys are set, and the request signing
 * of SignedRequestsHelper.
 */
package app.bramenex.bramenex.productsearch;

import static app.bramenex.bramenex.productscan.ProductScanTest.fromMenu;
import static app.bramenex.bramenex.productscan.ProductScanTest.nameDialog;
import static app.bramenex.bramenex.productscan.ProductScanTest.openCamera;
import static app.bramenex.bramenex.productscan.ProductScanTest.roomsOpened;
import static app.bramenex.bramenex.productscan.ProductScanTest.savedScan;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.productscan.ProductScan;
import app.bramenex.bramenex.productscan.ProductScanTest;
import app.bramenex.bramenex.productscan.SignedRequestsHelper;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The search by keyword and adding a result, from the product list, and the signed API requests. */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {
    /**
     * ANA is the signed-in user; MOLINILLO and DISCO are the barcodes the added results must carry
     * in the rooms intent and in the saved scan.
     */
    private static final String ANA = "ana@example.com", MOLINILLO = "8410000000238", DISCO = "8437000000013";
    private BackendServer server;

    @Before
    public void setUp() {
        // Kept per test so the assertions can read what the backend stored after the UI actions.
        server = Host.server();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones too, so a camera left on does not carry
        // into the next test.
        ProductScanTest.cameraOff();
    }

    @Test(timeout = 60000)
    public void matchesAreListedAndANewOneIsNamedSavedAndItsPhotoUploaded() throws Exception {
        ProductSearch search = fromMenu(Host.startApp(ANA), R.id.menuFind);
        // The backend matches a product when every word of the keyword occurs in its name,
        // description, brand, author or code, so "acme" is expected to give two rows.
        RecyclerView rows = search(search, "acme");
        assertEquals(2, rows.getAdapter().getItemCount());
        // A result row is expected to show its title line followed by its description line.
        assertTrue(Host.texts(rows).contains("Cafetera Exprés 15 bar\nCafetera exprés de 15 bar\n"));
        add(rows, "Molinillo de café");

        // The proposed name differs from the title of the tapped row, so the dialog is not filled
        // from that row's title.
        Dialog name = nameDialog();
        assertEquals("Molinillo de café eléctrico", ((EditText) name.findViewById(R.id.editDialog)).getText().toString());
        name.findViewById(R.id.dialogButtonR).performClick();
        // idP of the intent that opened the rooms screen is the added product's barcode.
        Intent opened = roomsOpened(search);
        assertEquals(MOLINILLO, opened.getStringExtra("idP"));
        byte[] photo = server.file("products", MOLINILLO + ".png");
        // The local photo is named from the barcode with the _ana suffix and must hold the same
        // bytes as the backend's products/<barcode>.png.
        assertArrayEquals(photo, Files.readAllBytes(new File(Constants.APATHPROD + MOLINILLO + "_ana.jpg").toPath()));
        // The upload runs in the background, so this polls for up to 5000 ms before the uploaded
        // bytes are compared.
        assertTrue(Host.idleUntil(() -> server.file("products", MOLINILLO + "_ana.jpg") != null, 5000));
        assertArrayEquals(photo, server.file("products", MOLINILLO + "_ana.jpg"));
        // The scan saved for ANA points at the uploaded photo and keeps the name confirmed in the
        // dialog, not the row title.
        assertEquals("Molinillo de café eléctrico",
                savedScan(server, ANA, MOLINILLO, "pathFoto", MOLINILLO + "_ana.jpg").get("producto").getAsString());

        // Its rooms have none yet: the first question reaches its distributor too
        RoomsList rooms = Robolectric.buildActivity(RoomsList.class, opened).setup().get();
        Host.type(rooms, R.id.textPregunta, "¿Muele fino?");
        rooms.findViewById(R.id.sendPregunta).performClick();
        // Exactly one push is expected on the topic made of the barcode and "_tienda"; the
        // question pushed twice would also fail this check.
        assertTrue(Host.idleUntil(() -> server.pushesTo(MOLINILLO + "_tienda").size() == 1, 5000));
    }

    @Test(timeout = 60000)
    public void addingAProductAlreadyInTheListOpensItsRooms() throws Exception {
        ProductSearch search = fromMenu(Host.startApp(ANA), R.id.menuFind);
        Host.type(search, R.id.keyProduct, "cafetera");
        // The keyboard's search action starts the search without the search button; add below
        // waits for the rows itself, as this path skips the search helper.
        search.<EditText>findViewById(R.id.keyProduct).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rows = search.findViewById(R.id.RecResultsView);
        add(rows, "Cafetera Exprés 15 bar");

        // Adding a product already in ANA's list shows this toast instead of the name dialog.
        assertEquals(search.getString(R.string.toast_producto_existente), ShadowToast.getTextOfLatestToast());
        // titProd is the short name ANA's list already holds for the product, not the longer title
        // of the search row.
        assertEquals("Cafetera", roomsOpened(search).getStringExtra("titProd"));
        // The backend is expected to still hold 6 scans, so this add stores no new one.
        assertEquals(6, server.scans().size());
    }

    @Test(timeout = 60000)
    public void noMatchShowsSinResultadoAndAnEmptyNameIsSavedAsTheCode() throws Exception {
        ProductSearch search = fromMenu(Host.startApp(ANA), R.id.menuFind);
        // When nothing matches, the backend answers with an error and no result list, and the
        // screen turns that into one placeholder row.
        RecyclerView rows = search(search, "zzz");
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Sin resultado\nPrueba en otro momento\n", Host.texts(rows));
        // The placeholder row hides its add button, so it cannot be added.
        assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.addProduct).getVisibility());

        // A second search on the same screen replaces the rows before the add.
        add(search(search, "canciones"), "Canciones del puerto");
        Dialog name = nameDialog();
        ((EditText) name.findViewById(R.id.editDialog)).setText("");
        // The name was cleared just above, so confirming takes the empty-name path.
        name.findViewById(R.id.dialogButtonR).performClick();
        // An empty name is not refused: the toast warns, and the flow still goes on to the rooms
        // screen.
        assertEquals(search.getString(R.string.toast_nombrevacio), ShadowToast.getTextOfLatestToast());
        assertEquals(DISCO, roomsOpened(search).getStringExtra("idP"));
        // With an empty name, the scan's product name is the barcode itself.
        savedScan(server, ANA, DISCO, "producto", DISCO);
    }

    @Test(timeout = 60000)
    public void apiUrlsNeedTheKeysAndASignedOneHoldsForItsKey() throws Exception {
        ProductSearch search = fromMenu(Host.startApp(ANA), R.id.menuFind);
        // With no keys configured, the search screen's URL getter gives the text "Error".
        assertEquals("Error", search.getUrlAPI());
        search.onBackPressed();
        // Going back from the search returns to the list, whose scan entry then opens the camera
        // screen.
        ProductScan scan = openCamera(Host.follow(search), R.id.menuScan);
        assertEquals("Error", scan.getUrlAPIBORRABLE());

        Map<String, String> params = new HashMap<>();
        params.put("Service", "AWSECommerceService");
        params.put("Operation", "ItemSearch");
        params.put("Keywords", "café molido");
        params.put("ResponseGroup", "Images,ItemAttributes");
        // The helper is given the host, the access key and the secret; sign builds the full
        // request URL from the parameters.
        String url = SignedRequestsHelper.getInstance("webservices.amazon.es", "AKID", "clave").sign(params);
        // Group 1 is the canonical query up to and including the timestamp, group 2 the encoded
        // timestamp, and group 3 the encoded signature, which must come last.
        Matcher m = Pattern.compile("https://webservices\\.amazon\\.es/onca/xml\\?(.*&Timestamp=([^&]*))&Signature=([^&]*)").matcher(url);
        assertTrue(url, m.matches());
        // Parameters are sorted by name and percent-encoded from UTF-8, with %20 for a space and
        // %2C for a comma; "café molido" becomes caf%C3%A9%20molido.
        assertTrue(m.group(1), m.group(1).startsWith("AWSAccessKeyId=AKID&Keywords=caf%C3%A9%20molido&Operation=ItemSearch"
                + "&ResponseGroup=Images%2CItemAttributes&Service=AWSECommerceService&Timestamp="));
        // The timestamp is URL-decoded and read as an ISO-8601 instant, which must lie within 60
        // seconds of now.
        Instant stamp = Instant.parse(URLDecoder.decode(m.group(2), "UTF-8"));
        assertTrue(Duration.between(stamp, Instant.now()).abs().getSeconds() < 60);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("clave".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The string to sign joins the method, host, path and canonical query with newlines, and
        // is signed with HMAC-SHA256 under the secret.
        byte[] hmac = mac.doFinal(("GET\nwebservices.amazon.es\n/onca/xml\n" + m.group(1)).getBytes(StandardCharsets.UTF_8));
        // The Base64 signature is then form-encoded, so any +, / or = in it appears as %2B, %2F or
        // %3D.
        assertEquals(URLEncoder.encode(Base64.getEncoder().encodeToString(hmac), "UTF-8"), m.group(3));
    }

    // ---- the user's part ----

    /** The user taps the field, types the keyword and taps the search button; returns the result list. */
    private static RecyclerView search(ProductSearch search, String keyword) {
        Host.type(search, R.id.keyProduct, keyword);
        search.findViewById(R.id.keySearch).performClick();
        RecyclerView rows = search.findViewById(R.id.RecResultsView);
        // The wait ends once every adapter item has a view, or after 2000 ms; its result is not
        // checked here, so a slow list fails in the caller's count assertions instead.
        Host.idleUntil(() -> rows.getChildCount() == rows.getAdapter().getItemCount(), 2000);
        return rows;
    }

    /** The user taps "add" on the row with this title and answers yes. */
    private static void add(RecyclerView rows, String title) {
        // Waits up to 2000 ms for the first row to be laid out before scanning the rows.
        Host.idleUntil(() -> rows.getChildCount() > 0, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The title must match exactly, and the first row with that title is taken.
            if (title.contentEquals(((TextView) row.findViewById(R.id.titulo)).getText())) {
                row.findViewById(R.id.addProduct).performClick();
                // The right dialog button is the yes answer of the add confirmation.
                Host.latestDialog().findViewById(R.id.dialogButtonR).performClick();
                return;
            }
        }
        // When no row matches, the test fails and lists the texts of the rows present.
        throw new AssertionError("no row " + title + " in " + Host.texts(rows));
    }
}
