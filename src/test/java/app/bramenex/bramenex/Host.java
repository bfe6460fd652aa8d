package app.bramenex.bramenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.notifications.MyFirebaseMessagingService;
import app.bramenex.bramenex.vars.Constants;
import backend.BackendServer;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

/**
 * The host's part in the tests: what Android, the device and Google do around the app (a Google
 * account on the device, starting the screens the app asks for, running the main looper while
 * Volley and Glide answer, a phone handed between people) and the stand-in server, fresh for each
 * test; and the user's taps shared by the tests.
 */
public final class Host {

    /** What a person's phone held when handed on. */
    private record Phone(Set<String> topics, Map<String, ?> prefs, Map<Path, byte[]> files) {
    }

    private static final Map<String, Phone> phones = new HashMap<>();
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static String owner;

    private Host() {
    }

    /** Android's own tabs (robolectric.properties): Robolectric's stand-in TabHost makes no tab views. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The stand-in server, back to its seed once the requests that the last test's screens left in
     * flight have ended, and a device subscribed to no topic.
     */
    public static BackendServer server() {
        BackendServer server = BackendServer.start();
        try {
            server.awaitQuiet(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        server.reset();
        firstStart();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        for (String topic : messaging.getTopics()) messaging.unsubscribeFromTopic(topic);
        phones.clear();
        screens.clear();
        owner = null;
        return server;
    }

    /** Empties the app's data as a new install has it: prefs, caches and files, which it returns. */
    private static Map<Path, byte[]> firstStart() {
        // The app's folders (Constants.APATH*) were fixed by the first test: keep the device's storage there
        File folder = new File(Constants.APATH);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        Map<Path, byte[]> files = new HashMap<>();
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                files.put(path, Files.readAllBytes(path));
                Files.delete(path);
            }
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
        RoomsList.empresa = "";
        RoomsList.distribuidor = "";
        prefs().edit().clear().commit();
        return files;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /**
     * Hands the phone to another person, as if that person's own phone: the screens open are closed,
     * and there are only that person's account and the push topics, app prefs and files that
     * person's phone had (none the first time); then the app is started.
     */
    public static Activity phone(String email) {
        screens.forEach(ActivityController::close);
        screens.clear();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        Phone left = new Phone(messaging.getTopics(), prefs().getAll(), firstStart());
        if (owner != null) phones.put(owner, left);
        left.topics().forEach(messaging::unsubscribeFromTopic);
        Phone had = phones.getOrDefault(email, new Phone(Set.of(), Map.of(), Map.of()));
        had.topics().forEach(messaging::subscribeToTopic);
        had.prefs().forEach((key, value) -> prefs().edit().putString(key, (String) value).commit());
        try {
            for (Map.Entry<Path, byte[]> file : had.files().entrySet()) Files.write(file.getKey(), file.getValue());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        owner = email;
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
        return startApp(email);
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
        Activity main = launch(MainActivity.class, null);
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
            T activity = (T) launch(screen, next);
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Android starts what the notification's tap holds, and the app goes on from there. */
    public static <T extends Activity> T tap(Notification n) {
        return follow(launch(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()));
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

    /** Android's dialog asking for the camera was shown; the user answers it. */
    public static void answerCamera(Activity activity, int answer) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shadowOf(activity).getNextStartedActivity().getAction())) {
            throw new AssertionError("no permission was asked for");
        }
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{answer});
    }

    /**
     * The push service: hands the pushes the server took since {@code from} (an index into its
     * pushes) for a topic this device subscribed to to the app's messaging service; tells how many.
     */
    public static int deliverPushes(BackendServer server, int from) {
        List<JsonObject> pushes = server.pushes();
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

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The user taps the field, Android focuses it, and the user types. */
    public static void type(Activity screen, int field, String text) {
        TextView view = screen.findViewById(field);
        view.requestFocus();
        shadowOf(screen).setCurrentFocus(view);
        view.setText(text);
    }

    /** The row whose view {@code id} shows {@code text}, once the list has rows. */
    public static View row(RecyclerView rows, int id, String text) {
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 5000);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            TextView view = item(rows, i).findViewById(id);
            if (view.getVisibility() == View.VISIBLE && text.contentEquals(view.getText())) return item(rows, i);
        }
        throw new AssertionError("no row shows " + text + " in " + texts(rows));
    }

    /** The row of a list at a position, scrolled into view as the user would. */
    public static View item(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        idleUntil(() -> rows.findViewHolderForAdapterPosition(position) != null, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user taps the messages of a product in the list. */
    public static RoomsList rooms(Activity list, String product) {
        row(list.findViewById(R.id.RecProductsListView), R.id.LblTitulo, product).findViewById(R.id.mensajesBlock).performClick();
        return follow(list);
    }

    /** The user taps a room in the rooms list. */
    public static MessagesList chat(RoomsList rooms, String title) {
        row(rooms.findViewById(R.id.RecView), R.id.LblTitulo, title).performClick();
        return follow(rooms);
    }

    /** The user writes a message and sends it; the field empties once it is sent. */
    public static void send(MessagesList chat, String text) {
        type(chat, R.id.textSendChat, text);
        chat.findViewById(R.id.sendMessage).performClick();
        if (!idleUntil(() -> text(chat, R.id.textSendChat).isEmpty(), 5000)) throw new AssertionError("not sent: " + text);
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
