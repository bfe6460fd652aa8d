package app.bramenex.bramenex;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.bramenex.bramenex.notifications.MyFirebaseMessagingService;
import app.bramenex.bramenex.vars.Constants;
import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

/**
 * The host's part in the tests: what Android, the device and Google do around the app (a Google
 * account on the device, starting the screens the app asks for, running the main looper while
 * Volley and Glide answer) and the stand-in server, fresh for each test.
 */
public final class Host {

    private Host() {
    }

    /** Android's own tabs (robolectric.properties): Robolectric's stand-in TabHost makes no tab views. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The stand-in server, back to its seed, and a device subscribed to no topic. */
    public static BackendServer server() {
        BackendServer server = BackendServer.start();
        server.reset();
        // The app's folders (Constants.APATH*) were fixed by the first test: keep the device's storage
        // there, with no file in them, and the app's caches empty, as after a new install.
        File folder = new File(Constants.APATH);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(folder.toPath())) {
            files.filter(java.nio.file.Files::isRegularFile).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // nothing stored yet
        }
        for (File made : new File[]{new File(Constants.APATHCHAT), new File(Constants.APATHPROD), new File(Constants.APATHTICK)}) {
            made.mkdirs();
        }
        MainActivity.cacheUsuProd.clear();
        MainActivity.cacheUsuProdYo.clear();
        MainActivity.cacheExPreP.clear();
        MainActivity.cacheExPreN.clear();
        MainActivity.cacheExConP.clear();
        MainActivity.cacheExConN.clear();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        for (String topic : messaging.getTopics()) messaging.unsubscribeFromTopic(topic);
        return server;
    }

    public static void addGoogleAccount(String email) {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account(email, "com.google"));
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the app from its launcher with this Google account on the device. */
    public static Activity startApp(String email) {
        if (email != null) addGoogleAccount(email);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(main::isFinishing, 10000);
        return follow(main);
    }

    /** Creates and shows the screen that the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            T activity = (T) Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The camera app: takes the picture that the activity (or its fragment) asked for last, writes
     * it where EXTRA_OUTPUT points, and answers OK; or answers CANCELED when {@code take} is false.
     */
    public static void camera(Activity activity, boolean take) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            throw new AssertionError("no picture was asked for");
        }
        if (take) {
            Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(activity).receiveResult(asked.intent, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The push service: hands the pushes the server took since {@code from} (an index into its
     * pushes) for a topic this device subscribed to to the app's messaging service; tells how many.
     */
    public static int deliverPushes(BackendServer server, int from) {
        java.util.List<JsonObject> pushes = server.pushes();
        int delivered = 0;
        for (JsonObject push : pushes.subList(from, pushes.size())) {
            if (FirebaseMessaging.getInstance().getTopics().contains(push.get("topic").getAsString())) {
                Robolectric.setupService(MyFirebaseMessagingService.class)
                        .onMessageReceived(RemoteMessage.fromSend(push.get("json").toString()));
                delivered++;
            }
        }
        return delivered;
    }

    /** Every text the view tree shows, joined by new lines. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
