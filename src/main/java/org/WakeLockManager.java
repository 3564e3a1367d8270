/*
 * Keeps the screen on through one shared, process-wide wake lock. acquireWakeLock creates the lock
 * on first use and takes it only when not already held, and releaseWakeLock drops it when held.
 */
package org;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockManager {
    private static final String TAG = "WakeLockManager";
    private static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Garde l'écran allumé et le réveille à l'acquisition
            int type = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            wakeLock = pm.newWakeLock(type, "dorverix.ebox::WakeLock");
            // Not reference counted, so one release undoes any number of acquires, matching the
            // isHeld checks.
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired");
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "WakeLock released");
        }
    }
}
