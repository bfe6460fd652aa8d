/*
 * Robolectric tests of the product list screen as the app starts it for ANA, checked against the
 * BackendServer data and the app's shared preferences "MisPreferencias". They cover the unread
 * counts per row, and the help dialogs that the stored "firstStart" stage shows once each. They
 * also cover the menu's search and camera entries with the camera permission, the launcher badge
 * sent on stop, the info dialog by product type, deleting a product, and rebuilding the screen
 * after its static session is cleared. Private helpers act as the user or the system: answerCamera
 * delivers the permission answer, info and confirmDelete drive the row dialogs, and restarted
 * rebuilds the list with the session fields cleared.
 */
package app.bramenex.bramenex.productslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productqr.ProductQr;
import app.bramenex.bramenex.productscan.ProductScan;
import app.bramenex.bramenex.productsearch.ProductSearch;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The product list, a product's info dialog and deleting a product, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProductsListTest {
    /**
     * NAMES is the extra that carries the permission names in Android's permission request intent;
     * PREGUNTA and SUGERENCIA are ids of the coffee maker's rooms, whose topics go with the
     * product when it is deleted.
     */
    private static final String ANA = "ana@example.com", CAFETERA = "8410000000122", NOVELA = "9788412345674",
            DISCO = "8437000000013", NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PREGUNTA = "5f0a1b2c3d4e5f6a7b8c9d01", SUGERENCIA = "5f0a1b2c3d4e5f6a7b8c9d10";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
    }

    @Test
    public void listShowsProductsWithUnreadCountsAndTheHelpOnceByStage() {
        ProductsList list = start();
        // The backend lists one row per scan of ANA, newest first, so two scans give two rows.
        assertEquals(2, rows(list).getChildCount());
        TextView unread = row(list, "Cafetera").findViewById(R.id.mensajesNum);
        // The count is the sum, over the product's rooms that ANA sees, of the messages dated
        // after her read mark in each room, or all of them if she has no mark.
        assertEquals("5", unread.getText().toString());
        // A row with unread messages uses the dark text colour, and a row with none uses the grey
        // one.
        assertEquals(0xff434343, unread.getCurrentTextColor());
        TextView none = row(list, "Mi novela").findViewById(R.id.mensajesNum);
        assertEquals("0", none.getText().toString());
        assertEquals(0xff999999, none.getCurrentTextColor());

        // First run: the first help, then the stage "1" is kept
        Dialog help = Host.latestDialog();
        // On a first run, a help dialog is showing over the list.
        assertTrue(help.isShowing());
        assertTrue(Host.texts(help.getWindow().getDecorView()).contains(app.getString(R.string.help1_title)));
        help.findViewById(R.id.omitirButton).performClick();
        assertFalse(help.isShowing());
        assertEquals("1", stage());

        // Stage "1" on the next start: no first help, and opening the menu shows the second one
        list = start();
        // The latest dialog is still the same object, so the second start showed no new dialog.
        assertSame(help, Host.latestDialog());
        FloatingActionMenu menu = list.findViewById(R.id.menu);
        menu.open(false);
        // Opening the menu at stage "1" is expected to bring a new dialog within 2000 ms: the
        // second help.
        assertTrue(Host.idleUntil(() -> Host.latestDialog() != help, 2000));
        Dialog help2 = Host.latestDialog();
        assertTrue(Host.texts(help2.getWindow().getDecorView()).contains(app.getString(R.string.help2_title)));
        help2.findViewById(R.id.omitirButton2).performClick();
        assertEquals("2", stage());
        menu.close(false);
        menu.open(false);
        // The condition never holds, so this waits the full 300 ms before checking that no further
        // dialog appeared.
        Host.idleUntil(() -> false, 300);
        assertSame(help2, Host.latestDialog());

        start();
        // At stage "2", a new start shows no help either.
        assertSame(help2, Host.latestDialog());
    }

    @Test
    public void menuOpensSearchAndTheCamerasOnlyWithThePermission() {
        ProductsList list = start();
        list.findViewById(R.id.menuFind).performClick();
        // next reads the next started activity, so each check consumes one start.
        assertEquals(ProductSearch.class.getName(), next(list));

        // Scan refused: the toast, no screen
        list.findViewById(R.id.menuScan).performClick();
        // Without the permission, the scan entry first asks for it; when refused, it shows the
        // toast.
        answerCamera(list, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.toast_permisos_camera), ShadowToast.getTextOfLatestToast());
        // answerCamera already consumed the permission request, so null here means the scanner
        // screen was not started.
        assertNull(shadowOf(list).getNextStartedActivity());

        // QR asks as well, and once granted opens the QR screen, not the barcode one
        list.findViewById(R.id.menuQR).performClick();
        // The permission is granted in the shadow app before the granted result is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerCamera(list, PackageManager.PERMISSION_GRANTED);
        assertEquals(ProductQr.class.getName(), next(list));

        // Already granted: straight to the screens
        list.findViewById(R.id.menuScan).performClick();
        assertEquals(ProductScan.class.getName(), next(list));
        list.findViewById(R.id.menuQR).performClick();
        assertEquals(ProductQr.class.getName(), next(list));
    }

    @Test
    public void leavingTheListSetsTheBadgeToTheUnreadTotalWhereALauncherTakesIt() {
        ProductsList list = start();
        // With no receiver for the badge action, nothing is broadcast.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(list);
        assertTrue(badges().isEmpty());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.BadgeReceiver";
        // Once a launcher resolves the badge action, stopping the list broadcasts the badge.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(list);
        Intent badge = badges().get(0);
        // 5 is the backend's unread total over all of ANA's products: 5 for the coffee maker plus
        // 0 for the novel.
        assertEquals(5, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        // The badge names the app's package and MainActivity as the class to badge.
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void infoDialogShowsTheBookFields() {
        ProductsList list = start();
        // A book shows author and brand lines and its ISBN, which here is the same value as its
        // barcode.
        assertEquals("Producto: El jardín de los relojes\nAutor: Lucía Prado\nMarca: Editorial Faro\nISBN: " + NOVELA
                + "\nCódigo de barras: " + NOVELA, info(list, "Mi novela"));
    }

    @Test
    public void infoDialogShowsMusicFieldsOtherTypesOnlyTheBrandAndASerialWhenThereIsOne() {
        // Marta has a record, and the coffee maker with its serial checked
        ProductsList list = (ProductsList) Host.startApp("marta@example.com");
        // A record shows artist and label lines in place of author and brand.
        assertEquals("Producto: Canciones del puerto\nArtista: Los Faros\nDiscográfica: Discos Marea\nCódigo de barras: "
                + DISCO, info(list, "Disco"));
        // Other types show only the brand, plus a serial line, because this scan holds a checked
        // serial.
        assertEquals("Producto: Cafetera Exprés 15 bar\nMarca: Acme\nCódigo de barras: " + CAFETERA
                + "\nNúmero de serie: SN1001", info(list, "Cafetera"));
    }

    @Test
    public void deleteOnYesDropsTheScanTheRoomsFilesAndTopicsAndOnNoKeepsAll() throws Exception {
        ProductsList list = start();
        // Subscribing here gives the room's topic a subscription that the deletion must remove.
        FirebaseMessaging.getInstance().subscribeToTopic(PREGUNTA);
        File room = chatFile(PREGUNTA + ".bin"), photo = chatFile("foto_cafetera.jpg"), other = chatFile("foto_otra.jpg");
        // The room's local cache holds its messages as a serialized string; only m1 refers to a
        // photo.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(room))) {
            out.writeObject("[{\"idMes\":\"m1\",\"pathFoto\":\"foto_cafetera.jpg\"},{\"idMes\":\"m2\",\"pathFoto\":\"\"}]");
        }
        photo.createNewFile();
        // other belongs to no message, so the deletion must leave it.
        other.createNewFile();

        // The left button answers no: the rows, files, topics and scan stay as they were.
        confirmDelete(list, R.id.dialogButtonL);
        assertEquals(2, rows(list).getChildCount());
        assertTrue(room.exists() && photo.exists());
        // Both the product's topic and the room's topic are still subscribed after the no.
        assertTrue(FirebaseMessaging.getInstance().getTopics().containsAll(Set.of(CAFETERA, PREGUNTA)));
        assertNotNull(scan(CAFETERA));

        // The right button answers yes.
        confirmDelete(list, R.id.dialogButtonR);
        // The scan disappears from the backend in the background, so this polls for up to 5000 ms.
        assertTrue(Host.idleUntil(() -> scan(CAFETERA) == null, 5000));
        assertTrue(Host.idleUntil(() -> rows(list).getChildCount() == 1, 2000));
        row(list, "Mi novela");
        // The room cache and the photo its message named are deleted; the unrelated photo stays.
        assertFalse(room.exists() || photo.exists());
        assertTrue(other.exists());
        Set<String> topics = FirebaseMessaging.getInstance().getTopics();
        // The topics of the product and of both its rooms are gone, SUGERENCIA included, although
        // this test never subscribed to it itself.
        assertFalse(topics.contains(CAFETERA) || topics.contains(PREGUNTA) || topics.contains(SUGERENCIA));
        // The other product keeps its topic and its scan.
        assertTrue(topics.contains(NOVELA));
        assertNotNull(scan(NOVELA));
    }

    @Test
    public void listOpensAgainAfterTheProcessRestarts() {
        // The first start stores the preferences that the rebuilt screen then reads.
        start();
        // Android restarts the process on the list: the app's static session is gone, its preferences stay
        assertEquals(2, rows(restarted()).getAdapter().getItemCount());

        // No preferences file yet
        assertTrue(new File(app.getApplicationInfo().dataDir, "shared_prefs/MisPreferencias.xml").delete());
        // With no preferences file, the list still stays open, but its list view is hidden.
        ProductsList list = restarted();
        assertFalse(list.isFinishing());
        assertEquals(View.GONE, rows(list).getVisibility());
    }

    private static ProductsList restarted() {
        // Nulls the session fields, the queue and the preferences handle before building a fresh
        // list, so nothing from the earlier start is reused through them.
        MainActivity.email = MainActivity.user = MainActivity.token = MainActivity.nick = MainActivity.color = null;
        MainActivity.queue = null;
        MainActivity.prefes = null;
        return Robolectric.buildActivity(ProductsList.class).setup().get();
    }

    private ProductsList start() {
        return (ProductsList) Host.startApp(ANA);
    }

    private String stage() {
        // The help stage the list stored, or null when none has been stored yet.
        return app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("firstStart", null);
    }

    private static RecyclerView rows(ProductsList list) {
        return list.findViewById(R.id.RecProductsListView);
    }

    private static View row(ProductsList list, String title) {
        // The row is looked up by the text of its LblTitulo view.
        return Host.row(rows(list), R.id.LblTitulo, title);
    }

    private static String next(ProductsList list) {
        // Each call removes the intent it reads from Robolectric's record of started activities.
        return shadowOf(list).getNextStartedActivity().getComponent().getClassName();
    }

    /** The system's permission dialog, asked for the camera, answers. */
    private static void answerCamera(ProductsList list, int result) {
        // The request arrives as a started activity with Android's permission request action and
        // the asked names.
        Intent asked = shadowOf(list).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        String[] names = asked.getStringArrayExtra(NAMES);
        assertEquals(Manifest.permission.CAMERA, names[0]);
        // The request code is read from the same request in the for-result record.
        int code = shadowOf(list).getNextStartedActivityForResult().requestCode;
        // Delivers the answer the way the system does, under the requestPermissions target, with
        // the result array aligned to the names.
        shadowOf(list).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    private java.util.List<Intent> badges() {
        // Filtering a copy leaves Robolectric's own broadcast record unchanged.
        java.util.List<Intent> sent = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(i -> !"android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()));
        return sent;
    }

    private static String info(ProductsList list, String title) {
        // button2 of the row opens the info dialog.
        row(list, title).findViewById(R.id.button2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.textDialog)).getText().toString();
        // Closing the dialog keeps the next info call from reading one left open.
        dialog.findViewById(R.id.closeButton).performClick();
        return text;
    }

    private static void confirmDelete(ProductsList list, int button) {
        // A long press on the coffee maker's title opens the delete confirmation.
        row(list, "Cafetera").findViewById(R.id.LblTitulo).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.rooms_list_delete),
                ((TextView) dialog.findViewById(R.id.textDialog)).getText().toString());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        // The wait gives the answer's background work 300 ms before the caller checks.
        Host.idleUntil(() -> false, 300);
    }

    private static File chatFile(String name) {
        // Room caches and chat photos lie in the same APATHCHAT folder.
        return new File(Constants.APATHCHAT + name);
    }

    private Object scan(String product) {
        // ANA's scan of the product, or null; server.scans gives copies, so the result is a
        // snapshot.
        return server.scans().stream().filter(s -> ANA.equals(s.get("email").getAsString())
                && product.equals(s.get("idProducto").getAsString())).findFirst().orElse(null);
    }
}
