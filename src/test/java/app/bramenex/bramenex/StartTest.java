package app.bramenex.bramenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.sugerencias.SugerenciasList;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import com.google.gson.JsonObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start and sign-in, and the routes of a tapped notification. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * An account and a product barcode found in the server seed; the notification test expects the
     * product's company, distributor and suggestion title from that seed.
     */
    private static final String ANA = "ana@example.com", CAFETERA = "8410000000122";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() {
        // Host.server also clears prefs, caches, files and push topics, so no test sees another
        // test's sign-in.
        server = Host.server();
    }

    @Test
    public void unknownAccountIsRegisteredAndLandsOnItsEmptyProductList() {
        Host.addGoogleAccount("nuevo.cliente@gmail.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The registration is answered on the main looper
        assertTrue(Host.idleUntil(main::isFinishing, 5000));
        // follow launches the screen that MainActivity started before it finished, as Android
        // would.
        Activity screen = Host.follow(main);

        assertTrue(screen instanceof ProductsList);
        JsonObject user = server.users().stream()
                .filter(u -> "nuevo.cliente@gmail.com".equals(u.get("email").getAsString())).findFirst().get();
        // Name and nick are both taken from the part of the email before the "@".
        assertEquals("nuevo.cliente", user.get("nombre").getAsString());
        assertEquals("nuevo.cliente", user.get("nick").getAsString());
        // Only the color's form is checked: six lowercase hex digits.
        assertTrue(user.get("color").getAsString().matches("[0-9a-f]{6}"));
        assertEquals("nuevo.cliente", MainActivity.user);
        // No product yet: the server's "Sin productos" marker hides the list
        assertEquals(View.GONE, screen.findViewById(R.id.RecProductsListView).getVisibility());
    }

    @Test
    public void knownAccountLoadsItsUserAndTheNextStartTakesTheEmailKept() {
        Activity screen = Host.startApp(ANA);

        assertTrue(screen instanceof ProductsList);
        // Signing in a known account adds no user: four is the seed's count.
        assertEquals(4, server.users().size());
        assertEquals("ana", MainActivity.user);
        assertEquals("Ana", MainActivity.nick);
        assertEquals("3d85c6", MainActivity.color);
        // All six app folders exist after start, including APATHAVATAR and APATHBCQR, which
        // Host.server does not create.
        for (String folder : new String[]{Constants.APATH, Constants.APATHAVATAR, Constants.APATHPROD,
                Constants.APATHBCQR, Constants.APATHCHAT, Constants.APATHTICK}) {
            assertTrue(folder, new File(folder).isDirectory());
        }
        SharedPreferences prefs = app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        assertEquals(ANA, prefs.getString("email", null));
        assertEquals(MainActivity.token, prefs.getString("token", null));

        // With no account on the device and the user field reset, the next start can load ana only
        // from the email kept in prefs.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        MainActivity.user = null;
        assertTrue(Host.startApp(null) instanceof ProductsList);
        assertEquals("ana", MainActivity.user);
    }

    @Test
    public void withoutGoogleAccountItSaysSoAndEnds() {
        // An account of a type other than "com.google" does not count as a Google account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ana", "com.other"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without a Google account MainActivity finishes during setup, without the looper running,
        // starts nothing and registers no one.
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_sin_cuenta), ShadowToast.getTextOfLatestToast());
        assertEquals(4, server.users().size());
    }

    @Test
    public void notificationTapOpensTheScreenItNamesWithTheExtrasThatScreenReads() {
        Host.addGoogleAccount(ANA);
        // empresa and distribuidor are not in the notification, so MainActivity must add them
        // before it starts the chat screen.
        Intent chat = tap(new Intent().putExtra("zoneNotify", "MESSAGES_LIST").putExtra("roomId", "5f0a1b2c3d4e5f6a7b8c9d01")
                .putExtra("idProd", CAFETERA).putExtra("tipo", 0).putExtra("fecha", "2026-12-01 10:00:00"));
        assertEquals(MessagesList.class.getName(), chat.getComponent().getClassName());
        assertEquals("5f0a1b2c3d4e5f6a7b8c9d01", chat.getStringExtra("roomId"));
        assertEquals("acme", chat.getStringExtra("empresa"));
        assertEquals("tienda", chat.getStringExtra("distribuidor"));

        Intent sugerencias = tap(new Intent().putExtra("zoneNotify", "SUGERENCIAS_LIST").putExtra("idCom", "5f0a1b2c3d4e5f6a7b8c9d10")
                .putExtra("idB", CAFETERA).putExtra("fecha", "2026-12-02 09:00:00").putExtra("titProd", "Cafetera"));
        assertEquals(SugerenciasList.class.getName(), sugerencias.getComponent().getClassName());
        // The notification's idCom reaches the screen as idC, and tituloSug is added although the
        // notification did not carry it.
        assertEquals("5f0a1b2c3d4e5f6a7b8c9d10", sugerencias.getStringExtra("idC"));
        assertEquals(CAFETERA, sugerencias.getStringExtra("idB"));
        assertEquals("2026-12-02 09:00:00", sugerencias.getStringExtra("fecha"));
        assertEquals("Cafetera", sugerencias.getStringExtra("titProd"));
        assertEquals("Primeros pasos con tu cafetera", sugerencias.getStringExtra("tituloSug"));

        Intent card = tap(new Intent().putExtra("zoneNotify", "PRODUCT_CARD").putExtra("idBarcode", CAFETERA));
        assertEquals(ProductCard.class.getName(), card.getComponent().getClassName());
        assertEquals(CAFETERA, card.getStringExtra("idBarcode"));
    }

    private Intent tap(Intent extras) {
        // setClass points the extras intent at MainActivity; the route must be settled by the time
        // setup returns, because no looper idling happens before the check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, extras.setClass(app, MainActivity.class)).setup().get();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity();
    }
}
