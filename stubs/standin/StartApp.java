package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start command (see README): under Robolectric, the app's host here, with the stand-in
 * running, launches the manifest's launcher activity as Android would, follows the screens it
 * hands on to and prints each one it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("Started " + app.getClass().getSimpleName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            while (intent != null) {
                Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                System.out.println("Reached " + screen.getClass().getSimpleName());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                intent = shadowOf(screen).getNextStartedActivity();
            }
        } finally {
            StandIn.stop();
        }
    }
}
