// The start: what the hosts do with the program, under Robolectric. Android starts the activity
// that the launcher intent names; the Qt side then makes its calls on the running activity.
//   mvn -B -q test -Dtest=Start -Drobolectric.logging=stdout -Dmedia=PATH
// Its name is outside surefire's test patterns, so `mvn test` does not run it.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dorverix.ebox.ExitInfoHelper;
import dorverix.ebox.VLCMediaPlayer;

import java.time.Duration;

import org.MyJavaClassIIyama;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The launch intent is looked up instead of naming a class, so this starts whatever
        // activity the manifest gives the launcher, as Android would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dorverix.ebox");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity activity = controller.get();
        System.out.println("started: " + activity.getClass().getName());

        ExitInfoHelper.checkLastExit(activity);
        System.out.println("serial number: \"" + MyJavaClassIIyama.getSerialNumber(activity) + "\"");

        // The player needs an activity; an application context makes this constructor throw
        // IllegalArgumentException.
        VLCMediaPlayer player = new VLCMediaPlayer(activity, 1);
        player.createContainer();
        player.updateGeometry(0, 0, 1920, 1080);
        player.setMedia(System.getProperty("media"));
        player.play();
        // Three seconds of simulated main-looper time let posted playback work and the first-frame
        // reveal run before the state is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("playing: " + player.isPlaying() + ", at " + player.getPosition()
                + " ms of " + player.getDuration() + " ms");
        // The player is released while its activity still exists, and the activity is destroyed
        // last.
        player.release();
        controller.destroy();
    }
}
