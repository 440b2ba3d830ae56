/*
 * Stand-in for the Android host that starts the app: it runs the app under Robolectric the way a
 * launcher does, from its launcher activity (MainActivity) with the app's own Application class,
 * follows the activities that each screen starts, and prints the screen that opens: the
 * activity and its visible text. It first starts the stand-in notes server in this process and
 * points the app at it through the JVM's proxy settings.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevo.moshui.MainActivity;

import notesserver.NotesServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

public class Start {

    public static void main(String[] args) {
        NotesServer server = NotesServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The launch itself, inside Robolectric's sandbox.
     */
    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {

        @Test
        public void launch() {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            // Each screen that starts another and closes itself hands over to it, as on a device.
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
                idle();
            }
            System.out.println("Screen: " + activity.getClass().getName());
            printText(activity.getWindow().getDecorView());
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        private static void printText(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printText(group.getChildAt(i));
                }
            }
        }
    }
}
