/*
 * Tests for the activity that the launcher starts, which must be CustomQtActivity. At launch it
 * must log its 1080p rendering override and keep the screen on through a window flag and a held
 * bright wake lock that is released on destroy. Every touch must reach the native side and then
 * still reach the views. A shadow replaces the static native touch callback with a list, so the
 * order and values of the delivered events can be checked.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomQtActivityTest.ShadowCustomQtActivity.class)
public class CustomQtActivityTest {

    /** Records what the activity hands to the Qt application's native side. */
    @Implements(CustomQtActivity.class)
    public static class ShadowCustomQtActivity extends ShadowActivity {
        /**
         * Static and shared by all tests, so the touch test clears it before dispatching.
         */
        static final List<String> touches = new ArrayList<>();

        @Implementation
        protected static void onTouchEventFromJava(float x, float y, int actionMasked) {
            touches.add(x + "," + y + "," + actionMasked);
        }
    }

    /** Starts what the launcher starts: the activity that the launch intent names. */
    static ActivityController<? extends Activity> launch() throws Exception {
        // Resolves the launcher entry from the package manager instead of naming a class, so the
        // test follows whichever activity the manifest declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dorverix.ebox");
        Class<? extends Activity> activity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launch).setup();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("CustomActivity").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void launchForcesTheResolutionAndKeepsTheScreenOnUntilDestroyed() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();

        assertTrue(activity instanceof CustomQtActivity);
        assertTrue(logged("Override rendu 1080p appliqué"));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The flags are read from the lock's private mFlags field by reflection and must equal
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP and nothing else.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(lock.isHeld());

        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void everyTouchGoesToNativeCodeThenOnToTheViews() throws Exception {
        Activity activity = launch().get();
        List<Integer> seenByView = new ArrayList<>();
        View view = new View(activity);
        view.setOnTouchListener((v, e) -> seenByView.add(e.getActionMasked()));
        activity.setContentView(view);
        // Lets pending main-thread work run, then drops any touches recorded before the three
        // dispatches.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowCustomQtActivity.touches.clear();

        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 15, 250, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 30, 300, 0));

        // Each touch reaches native code as "x,y,action" in order (DOWN 0, MOVE 2, UP 1), and the
        // view still sees the same three actions, so the activity must pass them on rather than
        // consume them.
        assertEquals(Arrays.asList("10.0,200.0,0", "15.0,250.0,2", "30.0,300.0,1"),
                ShadowCustomQtActivity.touches);
        assertEquals(Arrays.asList(0, 2, 1), seenByView);
        // Down and up are logged with their coordinates, but moves are not, as the absence of
        // x=15.0 shows.
        assertTrue(logged("(ACTION_DOWN): x=10.0, y=200.0"));
        assertTrue(logged("(ACTION_UP): x=30.0, y=300.0"));
        assertFalse(logged("x=15.0"));
    }
}
