/*
 * Tests for the MyDream screen saver service. Once attached it must be non-interactive, fullscreen
 * and bright. When dreaming starts it must launch CustomQtActivity with exactly NEW_TASK,
 * CLEAR_TOP and SINGLE_TOP, then stop itself after half a second.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyDreamTest {

    @Test
    public void dreamingStartsTheActivityAndEndsTheDreamHalfASecondLater() {
        MyDream dream = Robolectric.buildService(MyDream.class).create().get();

        dream.onAttachedToWindow();
        assertFalse(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        assertTrue(dream.isScreenBright());

        dream.onDreamingStarted();
        Intent started = shadowOf(dream).getNextStartedActivity();
        assertEquals(CustomQtActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());

        // 499 ms of fake time is not enough and one more millisecond is, which pins the delay at
        // exactly 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(shadowOf(dream).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(dream).isStoppedBySelf());
    }
}
