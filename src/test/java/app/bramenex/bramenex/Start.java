package app.bramenex.bramenex;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (README): the stand-in server up, MainActivity launched with the Google account
 * named by -Daccount on the device, then prints the screen it reaches with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.server();
        Activity screen = Host.startApp(System.getProperty("account", "lucia.martin@gmail.com"));
        System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getName()));
        if (screen == null) return;
        System.out.println(Host.texts(screen));
        Dialog dialog = Host.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:\n" + Host.texts(dialog.getWindow().getDecorView()));
        }
    }
}
