/*
 * Checks, under Robolectric's shadow PowerManager, that WakeLockManager keeps a single wake lock:
 * a second acquire creates no new lock, and a second release leaves the lock released without
 * failing.
 */
package org;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockManagerTest {

    @Test
    public void oneLockIsAcquiredOnceAndReleasedOnce() {
        WakeLockManager.acquireWakeLock(RuntimeEnvironment.getApplication());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        WakeLockManager.acquireWakeLock(RuntimeEnvironment.getApplication());

        // The shadow's latest wake lock is still the one from the first acquire, so if the second
        // acquire had created another lock, assertSame would fail here.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertTrue(lock.isHeld());

        WakeLockManager.releaseWakeLock();
        assertFalse(lock.isHeld());
        // A release with nothing held must neither throw nor re-acquire the lock.
        WakeLockManager.releaseWakeLock();
        assertFalse(lock.isHeld());
    }
}
