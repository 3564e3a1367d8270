/*
 * Plays local files or http(s) streams through a libVLC MediaPlayer that draws into a FrameLayout.
 * The FrameLayout is added to the Activity's content root at zero size and invisible, then handed
 * to native code through nativeOnContainerReady. Most control calls run on the main thread, and
 * the player's event listener handles the state: a setMedia issued while the decoder is busy is
 * parked in mPendingPath and loaded on the next Stopped event, Playing starts a poller that keeps
 * the container hidden until playback time advances, and EndReached or Stopped restart the media
 * when looping is on. All instances share one LibVLC that is never freed, while each instance owns
 * its player, surfaces and container until release(). A watchdog checks memory every five minutes;
 * when the largest free address gap in /proc/self/maps drops under 48 MB or the system reports low
 * memory, it schedules a relaunch and kills the process.
 */
package dorverix.ebox;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * VLC-backed media player rendered into a container view added to the Activity content.
 *
 * - Two SurfaceViews (video + subtitles) + opacity overlay.
 * - One shared LibVLC (OpenSL ES audio output), one MediaPlayer per instance.
 * - Decoder busy → pending setMedia/play; memory watchdog every 5 min that restarts the process.
 */
public class VLCMediaPlayer {

    private static final String TAG = "VLCMediaPlayer";

    /**
     * Static, so it covers every instance: once any watchdog has scheduled a restart, later
     * triggers in the same process return at once instead of arming a second alarm and a second
     * kill.
     */
    private static volatile boolean sRestartScheduled = false;

    // Only gaps in the virtual address space below this ceiling are considered.
    private static final long VA_USER_CEILING = 0xBF000000L;  // 3,204,448,256

    // Restart when the largest free VA gap drops below this size.
    private static final long GAP_RESTART_THRESHOLD_KB = 48L * 1024L;

    // Single LibVLC shared by ALL VLCMediaPlayer instances across the entire process.
    // Created once, never released.
    private static LibVLC sSharedLibVLC = null;
    /**
     * Guards the lazy creation in getSharedLibVLC, so two instances built on different threads
     * cannot each create a LibVLC.
     */
    private static final Object sLibVLCLock = new Object();

    /**
     * Returns the process-wide LibVLC, creating it on the first call with zero clock jitter and
     * OpenSL ES audio output; later calls ignore their context and return the same object. The
     * application context is used so the singleton does not keep the first Activity alive.
     */
    private static LibVLC getSharedLibVLC(Context context) {
        synchronized (sLibVLCLock) {
            if (sSharedLibVLC == null) {
                ArrayList<String> options = new ArrayList<>();
                options.add("--clock-jitter=0");
                options.add("--aout=opensles");
                sSharedLibVLC = new LibVLC(context.getApplicationContext(), options);
                Log.d(TAG, "✅ Shared LibVLC created (singleton)");
            }
            return sSharedLibVLC;
        }
    }

    /**
     * Loop restarts and pending-media loads each have their own handler. Each Stopped branch
     * clears only its own handler with removeCallbacksAndMessages, so cancelling a queued restart
     * never drops a queued load, and the reverse.
     */
    private final Handler mLoopHandler = new Handler(Looper.getMainLooper());
    private final Handler mLoopHandlerMedia = new Handler(Looper.getMainLooper());

    /**
     * Passed to nativeOnContainerReady; release() sets it to 0.
     */
    private long mCppPointer;  // Not final — set to 0 in release()

    // ============ VLC CORE ============
    private LibVLC mLibVLC;  // Not final — set to null in release()
    /**
     * One player per instance, bound to the shared LibVLC; null after release(), and the public
     * methods that use it test it first.
     */
    private MediaPlayer mMediaPlayer;

    // ============ UI ============
    private final Handler mPlayerHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the constructor argument and never cleared; createContainer uses it to reach the UI
     * thread.
     */
    private Activity mActivity;
    /**
     * FrameLayout added to the content root that holds the two surfaces and the overlay; its
     * layout params carry the on-screen position and size.
     */
    private FrameLayout mContainer;
    private SurfaceView mVideoSurface;
    private SurfaceView mSubtitlesSurface;
    /**
     * Plain View stacked over the surfaces; setOpacity works by changing the alpha of its black
     * background.
     */
    private View mOpacityOverlay;
    /**
     * Same object as mContainer once attachSurfaces has run; detachViews clears it, after which
     * clearSurfaces and setZOrderOnTop do nothing.
     */
    private ViewGroup mParentContainer;

    // ============ STATE ============
    private Media mCurrentMedia;
    private String mPendingPath = null;   // si non-null : setMedia en attente, à charger après Stopped
    private boolean mWaitingForStop = false; // true tant qu'on attend l'event Stopped
    private boolean mPendingPlay = false;    // true si play() appelé pendant un pending setMedia
    /**
     * Runs the memory watchdog; release() clears all of its callbacks to stop it.
     */
    private final Handler mWatchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the repeating watchdog can repost itself.
     */
    private Runnable mWatchdogRunnable;
    // Keep the container hidden from the Playing event until playback time advances.
    // true at each setMedia/play, cleared by revealVideoSurface().
    private boolean mMaskUntilFirstFrame = false;
    /**
     * Only the reveal poller is posted here, so removeCallbacksAndMessages(null) on this handler
     * stops polling without touching other work.
     */
    private final Handler mMaskHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of poller runs since the last Playing event; reset there and logged when the
     * container is revealed.
     */
    private int mRevealPollCount = 0;
    // Polls MediaPlayer.getTime() every 30 ms; reveals once it is > 0 or after 24 polls.
    private final Runnable mRevealPoller = new Runnable() {
        // Each run reveals on positive time, reschedules itself 30 ms later, or reveals anyway.
        // The counter goes 1, 2, …, and on the run where it reaches 24 no retry is posted, so a
        // Playing event leads to at most 24 runs.
        @Override public void run() {
            if (!mMaskUntilFirstFrame) return;                  // already revealed
            // A released player reads as time 0, so the poller keeps waiting until the cap instead
            // of failing.
            long t = mMediaPlayer != null ? mMediaPlayer.getTime() : 0L;
            if (t > 0) { revealVideoSurface(); return; }        // real progress: decoder ticked
            if (++mRevealPollCount < 24) { mMaskHandler.postDelayed(this, 30); return; }  // ~720 ms
            revealVideoSurface();  // cap
        }
    };

    // ============ PARAMS ============
    private boolean mLoop = true;
    /**
     * Set by stop() and by a queued setMedia so the next Stopped event does not loop; cleared by
     * play() and by auto-play after a pending load.
     */
    private boolean mManualStop = false;
    private boolean mWasPlaying = false; // true uniquement après un Playing confirmé
    /**
     * Last requested volume, kept within 0..100 by setVolume and applied again on every Playing
     * event.
     */
    private int mVolume = 100;

    // ============ CACHED VIDEO SIZE (used when re-attaching views) ============
    private int mVideoWidth = 0;
    /**
     * Cached by updateVideoSize. A value of 0 means unknown; createContainer then falls back to
     * 1920x1080 and clearSurfaces to MATCH_PARENT.
     */
    private int mVideoHeight = 0;

    // ============================================================
    // CONSTRUCTOR
    // ============================================================

    /**
     * @param context Activity used for UI work and the memory watchdog
     * @param cppPointer C++ pointer for native callbacks
     */
    public VLCMediaPlayer(Context context, long cppPointer) {
        Log.d(TAG, "=== VLCMediaPlayer (unified) Constructor ===");
        Log.d(TAG, "→ C++ pointer: 0x" + Long.toHexString(cppPointer));

        // Checked before any VLC object exists, so a wrong context fails without creating the
        // shared LibVLC.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be an Activity");
        }

        this.mCppPointer = cppPointer;

        // True singleton: reuse existing instance, only create if none exists yet
        mLibVLC = getSharedLibVLC(context);
        Log.d(TAG, "✅ LibVLC obtained (shared singleton)");

        try {
            mMediaPlayer = new MediaPlayer(mLibVLC);
            Log.d(TAG, "✅ MediaPlayer created");
            try {
                // Audio output is also forced on each player; a failure here is only logged and
                // construction continues.
                boolean aoOk = mMediaPlayer.setAudioOutput("opensles");
                Log.d(TAG, "🔈 setAudioOutput(opensles) -> " + aoOk);
            } catch (Throwable t) {
                Log.e(TAG, "setAudioOutput(opensles) failed: " + t.getMessage());
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating MediaPlayer: " + e.getMessage());
            // Creation errors are rethrown, so no instance exists without a player.
            throw e;
        }

        // The listener handles looping, the reveal mask, the volume reapply and the pending-media
        // queue, reading and writing the same fields as the public methods.
        mMediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                switch(event.type) {
                    case MediaPlayer.Event.EndReached:
                        Log.d(TAG, "🏁 End reached");
                        // With looping on, this branch rewinds with setTime(0) and plays again
                        // without reloading the media.
                        if (mLoop) {
                            Log.d(TAG, "🔄 Looping from EndReached...");
                            mMediaPlayer.setTime(0);
                            mMediaPlayer.play();
                        }
                        break;

                    case MediaPlayer.Event.Playing:
                        Log.d(TAG, "▶️  Playing");
                        // Marks a confirmed start; the Stopped branch loops only when this is
                        // true, so a stop before playback began never restarts.
                        mWasPlaying = true;
                        // Re-apply the stored volume, retrying until the player accepts it.
                        applyVolumeWithRetry(0);
                        // Masked after loadMedia or play: the poller restarts from zero, and any
                        // earlier poll still queued is cleared first so only one chain runs.
                        if (mMaskUntilFirstFrame) {
                            // Poller : révèle au premier MediaPlayer.getTime()>0
                            // (ou après le nombre maximal de sondages).
                            mRevealPollCount = 0;
                            mMaskHandler.removeCallbacksAndMessages(null);
                            mMaskHandler.post(mRevealPoller);
                        } else {
                            // pas de masque actif : révéler immédiatement
                            setVisible(true);
                        }
                        break;

                    case MediaPlayer.Event.Paused:
                        Log.d(TAG, "⏸️  Paused");
                        // A pause clears the flag, so a Stopped that follows a pause does not
                        // loop.
                        mWasPlaying = false;
                        break;

                    case MediaPlayer.Event.Stopped:
                        Log.d(TAG, "⏹️  Stopped");
                        // Records that the decoder is idle, which lets the next setMedia load at
                        // once instead of queueing.
                        mIsStopped = true;

                        // ✅ Ce Stopped autorise le chargement d'un media en attente.
                        if (mWaitingForStop && mPendingPath != null) {
                            // The queue state is cleared before the load is posted, so a second
                            // Stopped cannot load the same path twice and a new setMedia can queue
                            // again.
                            mWaitingForStop = false;
                            final String pendingPath = mPendingPath;
                            mPendingPath = null;
                            // The play request is captured here; a play() that arrives after this
                            // point sees no pending path and plays directly.
                            boolean autoPlay = mPendingPlay;
                            mPendingPlay = false;
                            Log.d(TAG, "▶️  Loading pending media: " + pendingPath + (autoPlay ? " (auto-play)" : ""));
                            // Drops any earlier queued load, so only the newest pending path is
                            // loaded.
                            mLoopHandlerMedia.removeCallbacksAndMessages(null);
                            mLoopHandlerMedia.post(() -> {
                                loadMedia(pendingPath);
                                if (autoPlay && mMediaPlayer != null) {
                                    Log.d(TAG, "▶️  Auto-play after pending setMedia");
                                    // Auto-play does what play() does to the flags. It does not
                                    // set mMaskUntilFirstFrame itself because loadMedia has
                                    // already set it.
                                    mManualStop = false;
                                    mIsStopped = false;
                                    mMediaPlayer.play();
                                }
                            });
                        }

                        // Loop logic: restart the current media unless stopped manually.
                        if (mLoop && mCurrentMedia != null && !mManualStop && mWasPlaying) {
                            Log.d(TAG, "🔄 Looping on Stopped event...");
                            // The restart waits 100 ms on the loop handler, binds mCurrentMedia
                            // again and plays it. Any earlier queued restart is dropped first, so
                            // a burst of Stopped events gives one restart. Example: a media that
                            // played and then stopped with loop on and no manual stop restarts;
                            // after stop() it does not.
                            mLoopHandler.removeCallbacksAndMessages(null);
                            mLoopHandler.postDelayed(() -> {
                                try {
                                    mMediaPlayer.setMedia(mCurrentMedia);
                                    mMediaPlayer.play();
                                    Log.d(TAG, "✅ Restarted");
                                } catch (Exception e) {
                                    Log.e(TAG, "❌ Error restarting: " + e.getMessage());
                                }
                            }, 100);
                        } else if (mManualStop) {
                            Log.d(TAG, "   ℹ️  Manual stop – not looping");
                        } else if (!mLoop) {
                            Log.d(TAG, "   ℹ️  Loop disabled – not restarting");
                        } else if (!mWasPlaying) {
                            Log.d(TAG, "   ℹ️  Was not playing – not looping");
                        }
                        // Cleared after every Stopped, so a further Stopped without a new Playing
                        // never triggers a second restart.
                        mWasPlaying = false;
                        break;

                    case MediaPlayer.Event.ESSelected:
                        Log.d(TAG, "📺 ESSelected event");
                        break;

                    case MediaPlayer.Event.Vout:
                        Log.d(TAG, "🖥️  Vout event");
                        break;

                    // Errors are only logged; no retry or state change happens here.
                    case MediaPlayer.Event.EncounteredError:
                        Log.e(TAG, "❌ VLC error occurred");
                        break;
                }
            }
        });
        Log.d(TAG, "✅ Event listener attached");

        // The watchdog starts here, so its first check comes five minutes after construction.
        mActivity = (Activity) context;
        startMemoryWatchdog(mActivity);
    }

    /**
     * Only schedules the build on the UI thread, so mContainer and the surfaces are not ready when
     * this returns; they exist once nativeOnContainerReady has been sent.
     */
    public void createContainer() {
        Activity activity = mActivity;
        if (activity == null) {
            Log.e(TAG, "❌ createContainer: activity is null");
            return;
        }
        activity.runOnUiThread(() -> createContainerAndAttach(activity));
    }

/* ─────────────────────────────────────────────────────────────────────────
 * MEMORY WATCHDOG — Log every 5 min, restart the process on low VA gap or low memory
 * ───────────────────────────────────────────────────────────────────────── */
    private void logMemoryToFile(Activity activity) {
        // Appends one timestamped line with native heap, used and total RAM and the low-memory
        // flag to memory_log.txt in the app files dir. Any failure, file I/O included, is only
        // logged, so the watchdog keeps running.
        try {
            ActivityManager am =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            long nativeMB = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
            long totalMB  = mi.totalMem / 1024 / 1024;
            // Sizes are truncated to whole MB before subtracting; e.g. totalMem of 4096 MB with
            // availMem of 1024 MB gives 3072 MB used, 75.0%.
            long usedMB   = totalMB - (mi.availMem / 1024 / 1024);
            float usedPct = (usedMB * 100f) / totalMB;

            String log = String.format(
                    "[%s] Native: %dMB | Used: %dMB/%dMB (%.1f%%) | LowMem: %b\n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(new Date()),
                    nativeMB, usedMB, totalMB, usedPct, mi.lowMemory);

            java.io.File logFile = new java.io.File(activity.getFilesDir(), "memory_log.txt");
            // Once the log passes 5 MB it is renamed to memory_log_old.txt, and appending
            // continues into a new memory_log.txt.
            if (logFile.exists() && logFile.length() > 5 * 1024 * 1024) {
                logFile.renameTo(new java.io.File(activity.getFilesDir(), "memory_log_old.txt"));
                logFile = new java.io.File(activity.getFilesDir(), "memory_log.txt");
            }

            // Opened in append mode and closed by try-with-resources after each write.
            try (java.io.FileWriter fw = new java.io.FileWriter(logFile, true)) {
                fw.write(log);
            }

            Log.d(TAG, "📝 " + log.trim());

        } catch (Exception e) {
            Log.e(TAG, "❌ Error writing memory log: " + e.getMessage());
        }
    }

    /**
     * Builds a runnable on the main-thread watchdog handler that reposts itself every 300000 ms (5
     * min). Each run logs memory, reads VmSize and the largest free address gap, then either
     * reschedules itself or triggers a process restart and stops.
     */
    private void startMemoryWatchdog(Activity activity) {
        ActivityManager am = (ActivityManager)
                activity.getSystemService(Context.ACTIVITY_SERVICE);
        final Context appContext = activity.getApplicationContext();

        mWatchdogRunnable = new Runnable() {
            @Override
            public void run() {
                // The file line is written first, so the log holds the RAM figures of the check
                // that triggers a restart.
                logMemoryToFile(activity);

                // ── Collect ALL memory signals ──
                ActivityManager.MemoryInfo mi =
                        new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);

                long nativeMB = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
                long totalMB  = mi.totalMem / 1024 / 1024;
                long usedMB   = totalMB - (mi.availMem / 1024 / 1024);
                float usedPct = (usedMB * 100f) / totalMB;

                long vmSizeKB  = readVmSizeKb();
                // -1 marks a failed read; it is logged but not used in the restart decision.
                long vmSizeMB  = vmSizeKB > 0 ? vmSizeKB / 1024 : -1;
                long freeGapKB = largestFreeVaGapKb(); // below VA_USER_CEILING
                // A read error leaves the gap at -1, which makes gapLow false below, so an
                // unreadable maps file alone never restarts the process.
                long freeGapMB = freeGapKB >= 0 ? freeGapKB / 1024 : -1;

                Log.d(TAG, String.format(
                        "🧠 Memory — FreeGap: %dMB | VmSize: %dMB | Native: %dMB"
                                + " | Used: %dMB/%dMB (%.1f%%) | Low: %b",
                        freeGapMB, vmSizeMB, nativeMB, usedMB, totalMB, usedPct,
                        mi.lowMemory));

                // ── Trigger decision ──
                // Restart when the largest free VA gap is below the threshold
                // or the kernel reports low memory.
                boolean gapLow     = freeGapKB >= 0 && freeGapKB < GAP_RESTART_THRESHOLD_KB;
                boolean kernelLow  = mi.lowMemory;
                // Either signal is enough. Example: a largest gap of 40960 kB (40 MB) is under
                // 49152 kB (48 MB), so the process restarts even when lowMemory is false.
                boolean shouldRelaunch = gapLow || kernelLow;

                if (shouldRelaunch) {
                    Log.w(TAG, "⚠️ Restart triggered — freeGap=" + freeGapMB + "MB"
                            + " (seuil " + (GAP_RESTART_THRESHOLD_KB / 1024) + "MB)"
                            + " VmSize=" + vmSizeMB + "MB lowMem=" + kernelLow);
                    scheduleProcessRestart(appContext,
                            "freeGap=" + freeGapMB + "MB VmSize=" + vmSizeMB + "MB lowMem=" + kernelLow);
                    return;  // process dying; stop polling
                }

                // Rescheduled only when no restart was triggered; after a trigger no further check
                // is posted.
                mWatchdogHandler.postDelayed(this, 5 * 60 * 1000);
            }
        };
        // The first check waits a full interval instead of running at once.
        mWatchdogHandler.postDelayed(mWatchdogRunnable, 5 * 60 * 1000);
    }

    /**
     * Virtual Memory size of this process from /proc/self/status (VmSize, kB).
     * Returns -1 on error.
     */
    private static long readVmSizeKb() {
        // Scans the status file line by line for the VmSize entry. Splitting on whitespace gives
        // e.g. [VmSize:, 15423484, kB], so the number is parts[1]. A missing entry or a parse
        // error returns -1.
        try (java.io.BufferedReader br =
                     new java.io.BufferedReader(new java.io.FileReader("/proc/self/status"))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("VmSize:")) {
                    // "VmSize:    15423484 kB"
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 2) return Long.parseLong(parts[1]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ readVmSizeKb: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Largest gap between consecutive mappings in /proc/self/maps, scanning
     * mappings whose start is not above VA_USER_CEILING.
     * Returns gap in kB, or -1 on error.
     */
    private static long largestFreeVaGapKb() {
        // A prevEnd of 0 means no mapping has been seen yet, so the space below the first mapping
        // is not counted as a gap; maxGap stays 0 when no gap is found.
        long prevEnd = 0, maxGap = 0;
        try (java.io.BufferedReader br =
                     new java.io.BufferedReader(new java.io.FileReader("/proc/self/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // "start-end perms ..." → hex range up to first space
                int dash = line.indexOf('-');
                // Lines without an address range are skipped instead of failing the scan.
                if (dash < 0) continue;
                int sp = line.indexOf(' ', dash);
                if (sp < 0) continue;
                long s = Long.parseLong(line.substring(0, dash), 16);
                long e = Long.parseLong(line.substring(dash + 1, sp), 16);
                // The maps file lists mappings in ascending address order, so the first one
                // starting above the ceiling ends the scan; a mapping that starts below it but
                // ends above it still extends prevEnd.
                if (s > VA_USER_CEILING) break;  // beyond the ceiling
                // Overlapping or touching mappings (s <= prevEnd) add no gap. Example:
                // 0x10000-0x20000 followed by 0x50000-0x60000 gives a gap of 0x30000 bytes,
                // returned as 192 kB.
                if (prevEnd != 0 && s > prevEnd) {
                    long gap = s - prevEnd;
                    if (gap > maxGap) maxGap = gap;
                }
                // prevEnd only grows, so a mapping nested inside an earlier one cannot shrink it.
                if (e > prevEnd) prevEnd = e;
            }
        } catch (Exception ex) {
            Log.e(TAG, "❌ largestFreeVaGapKb: " + ex.getMessage());
            // A read or hex-parse failure discards the partial result and returns -1, which the
            // watchdog treats as no signal.
            return -1;
        }
        // Bytes to kB by truncating division.
        return maxGap / 1024;
    }

    /**
     * Relaunch the app via an AlarmManager-scheduled launch intent (~1.5s later)
     * and kill this process.
     *
     * Guarded by sRestartScheduled so it only runs once per process.
     */
    private static void scheduleProcessRestart(final Context context, final String reason) {
        // The second and later calls return at once, so with its single main-thread caller a
        // process arms one relaunch alarm and one kill.
        if (sRestartScheduled) return;
        sRestartScheduled = true;
        Log.w(TAG, "♻️ Scheduling full process restart — " + reason);
        Context appCtx = context.getApplicationContext();
        try {
            android.content.pm.PackageManager pm = appCtx.getPackageManager();
            android.content.Intent launch =
                    pm.getLaunchIntentForPackage(appCtx.getPackageName());
            if (launch != null) {
                // CLEAR_TASK with NEW_TASK starts the launch Activity in a fresh task, since the
                // intent fires from outside any Activity.
                int flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
                launch.addFlags(flags);
                // CANCEL_CURRENT replaces any earlier matching PendingIntent; IMMUTABLE stops the
                // sender from altering the intent.
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                        appCtx, 0, launch,
                        android.app.PendingIntent.FLAG_CANCEL_CURRENT
                                | android.app.PendingIntent.FLAG_IMMUTABLE);
                android.app.AlarmManager am = (android.app.AlarmManager)
                        appCtx.getSystemService(Context.ALARM_SERVICE);
                // Uses elapsed time since boot with WAKEUP, so the alarm is due 1.5 s from now
                // even if the device sleeps.
                long at = android.os.SystemClock.elapsedRealtime() + 1500;
                // Falls back to an inexact alarm when the exact-alarm permission is missing.
                try {
                    am.setExactAndAllowWhileIdle(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
                    Log.w(TAG, "♻️ Relaunch alarm armed exact (+1.5s)");
                } catch (SecurityException se) {
                    am.set(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
                    Log.w(TAG, "♻️ Relaunch alarm armed inexact (no exact-alarm perm)");
                }
            } else {
                Log.e(TAG, "❌ No launch intent — process will be killed without relaunch");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Failed to schedule relaunch: " + e.getMessage());
        }
        // Give logs + the alarm a moment, then kill the process.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The kill runs 1 s after scheduling, before the 1.5 s alarm is due, and the alarm is
            // held by the system. A scheduling failure above is caught without returning, so the
            // kill still happens.
            Log.w(TAG, "♻️ Killing process now");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 1000);
    }

    /**
     * Runs on the UI thread. It adds the container to the content root, builds and attaches the
     * VLC surfaces at the cached size or 1920x1080, then notifies native code.
     */
    private void createContainerAndAttach(Activity activity) {
        Log.d(TAG, "→ Creating VLC container...");

        try {
            mContainer = new FrameLayout(activity);
            mContainer.setClipChildren(true);
            mContainer.setClipToPadding(true);

            // Without a content root the new container is dropped and native code is never told.
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) {
                Log.e(TAG, "❌ Cannot get content view");
                return;
            }

            // Zero size and INVISIBLE keep the container from showing anything until
            // updateGeometry and the reveal logic run.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
            mContainer.setVisibility(View.INVISIBLE);
            root.addView(mContainer, params);
            Log.d(TAG, "✅ Container added to view hierarchy (0x0, invisible)");

            // The surfaces need a size before the first updateVideoSize; 1920x1080 is used when
            // none is cached.
            int w = mVideoWidth  > 0 ? mVideoWidth  : 1920;
            int h = mVideoHeight > 0 ? mVideoHeight : 1080;
            attachSurfaces(w, h);

            // Called last, so native code receives a container that already holds attached
            // surfaces.
            nativeOnContainerReady(mCppPointer, mContainer);
            Log.d(TAG, "✅ C++ callback nativeOnContainerReady sent");

        } catch (Exception e) {
            Log.e(TAG, "❌ Error in createContainerAndAttach: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Hard cap on the VLC surface resolution — see capRenderSize().
    private static final float MAX_RENDER_W = 1920f;
    private static final float MAX_RENDER_H = 1080f;

    /**
     * Scale (w, h) down so the long edge fits MAX_RENDER_W and the short edge
     * fits MAX_RENDER_H, keeping the aspect ratio. Sizes already within both
     * bounds are returned unchanged (no upscale).
     */
    private static int[] capRenderSize(int w, int h) {
        // Bounding the long edge by 1920 and the short edge by 1080 lets portrait sizes share the
        // same bounds. Examples: 3840x2160 gives scale 0.5 and 1920x1080; 1080x1920 gives scale 1
        // and is unchanged; 4000x1000 gives min(0.48, 1.08) = 0.48 and 1920x480.
        float longEdge  = Math.max(w, h);
        float shortEdge = Math.min(w, h);
        float scale = Math.min(1f, Math.min(
                MAX_RENDER_W / longEdge,
                MAX_RENDER_H / shortEdge));
        // Each side is at least 1. A zero side makes its divisor Infinity, which the min with 1
        // absorbs: 0x100 keeps scale 1 and returns 1x100.
        int rw = Math.max(1, Math.round(w * scale));
        int rh = Math.max(1, Math.round(h * scale));
        return new int[]{rw, rh};
    }

    /**
     * Replaces the container's children with a video surface, a subtitles surface and the overlay,
     * each laid out at width x height, and binds the first two to the player's video output. The
     * surface buffer and the VLC window use the capped render size, and the surface scales that
     * buffer to fill its layout.
     */
    private void attachSurfaces(int width, int height) {
        Log.d(TAG, "=== attachSurfaces " + width + "x" + height + " ===");

        if (mContainer == null || mMediaPlayer == null) {
            Log.e(TAG, "❌ Container or player is null");
            return;
        }

        try {
            IVLCVout vlcVout = mMediaPlayer.getVLCVout();
            if (vlcVout == null) { Log.e(TAG, "❌ VLCVout is null"); return; }

            // Recorded so clearSurfaces and setZOrderOnTop can act on it; detachViews clears it.
            mParentContainer = mContainer;
            // Detaching first makes VLC let go of any earlier surfaces before the new ones are
            // set.
            vlcVout.detachViews();
            Log.d(TAG, "→ Previous views detached");

            Context ctx = mContainer.getContext();
            // Cap the content resolution of the VLC surfaces (see capRenderSize)
            int[] rs = capRenderSize(width, height);
            int renderWidth = rs[0];
            int renderHeight = rs[1];

            mVideoSurface = new SurfaceView(ctx);
            mSubtitlesSurface = new SurfaceView(ctx);
            // Puts the subtitles surface in the media-overlay layer so subtitles draw over the
            // video surface.
            mSubtitlesSurface.setZOrderMediaOverlay(true);

            // The buffer size is capped while the layout size below is not; e.g. a 3840x2160
            // layout gets a 1920x1080 buffer stretched over it.
            mVideoSurface.getHolder().setFixedSize(renderWidth, renderHeight);

            // Removes surfaces from an earlier attach so only one set of children exists.
            mContainer.removeAllViews();
            mContainer.addView(mVideoSurface,     new ViewGroup.LayoutParams(width, height));
            mContainer.addView(mSubtitlesSurface, new ViewGroup.LayoutParams(width, height));

            mOpacityOverlay = new View(ctx);
            mOpacityOverlay.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // Added last, so it sits above the two surfaces in child order. It starts transparent,
            // so the video looks unchanged until setOpacity.
            mContainer.addView(mOpacityOverlay,   new ViewGroup.LayoutParams(width, height));

            vlcVout.setVideoView(mVideoSurface);
            vlcVout.setSubtitlesView(mSubtitlesSurface);
            vlcVout.attachViews();
            // The window size matches the capped buffer, so VLC renders at the buffer's size.
            vlcVout.setWindowSize(renderWidth, renderHeight);

            Log.d(TAG, "✅ VLC surfaces attached and ready");

        } catch (Exception e) {
            Log.e(TAG, "❌ Error attaching surfaces: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ============================================================
    // PUBLIC API
    // ============================================================
    // Flag local : true quand VLC est dans l'état Stopped (flag maison mis à jour dans l'event Stopped).
    // Reset à false dès qu'on lance une lecture ou qu'on charge un media.
    private boolean mIsStopped = false;

    /**
     * Charge le media — logique d'attente si le décodeur est occupé.
     *
     * Logique :
     * - Si mIsStopped et le lecteur ne joue pas (décodeur libre) :
     *   → charger immédiatement.
     * - Sinon (décodeur occupé) :
     *   → stocker le path dans mPendingPath + mWaitingForStop = true
     *   → appeler stop() : VLC émet Stopped quand le décodeur se libère,
     *     et ce Stopped est le signal qui autorise le chargement du media.
     *   → play() appelé entre-temps (mWaitingForStop=true + mPendingPath≠null)
     *     → mPendingPlay=true : play() différé automatiquement après le prochain setMedia.
     *
     * Le tout est récupéré uniquement sur l'event Stopped (MediaPlayer.Event.Stopped).
     */
    public void setMedia(String path) {
        // Runs inline on the main thread, otherwise it is posted there; either way the choice
        // between loading now and queueing is made on the main thread.
        runOnPlayerThread(() -> setMediaOnPlayerThread(path));
    }

    /**
     * A second call while one is queued only replaces mPendingPath, so only the newest path is
     * loaded on the next Stopped. Because mIsStopped starts false, the first call on a new
     * instance takes the queued branch and loads after a Stopped event.
     */
    private void setMediaOnPlayerThread(String path) {
        if (mMediaPlayer == null) return;

        if (mIsStopped && !mMediaPlayer.isPlaying()) {
            loadMedia(path);
        } else {
            Log.d(TAG, "⏳ Decoder busy – queuing media: " + path);
            mPendingPath = path;
            mWaitingForStop = true;
            // Marking the stop as manual keeps the Stopped handler from looping the old media back
            // while the new one is loaded.
            mManualStop = true;
            mMediaPlayer.stop();
        }
    }

    /**
     * Releases the previous Media after unbinding it, then builds a new one from a URI for http(s)
     * or from a file path otherwise. It adds hardware-decoding options and binds the Media without
     * starting playback. Errors are logged, not rethrown.
     */
    private void loadMedia(String path) {
        Log.d(TAG, "=== setMedia: " + path + " ===");

        // Empty or null paths are rejected before the old media is touched, so the current media
        // stays bound.
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "❌ Path is null or empty");
            return;
        }

        if (mMediaPlayer == null) {
            Log.e(TAG, "❌ MediaPlayer is null");
            return;
        }

        try {
            // ✅ Release old media
            if (mCurrentMedia != null) {
                // Unbinding first means the player no longer refers to the Media when it is
                // released; a failure here is ignored so the release still happens.
                try { mMediaPlayer.setMedia(null); } catch (Exception ignored) {}
                mCurrentMedia.release();
                mCurrentMedia = null;
            }

            Media media;
            if (path.startsWith("http://") || path.startsWith("https://")) {
                Log.d(TAG, "🌐 Network media");
                media = new Media(mLibVLC, Uri.parse(path));
            } else {
                Log.d(TAG, "📁 Local media");
                media = new Media(mLibVLC, path);
            }

            // ✅ MediaCodec (hardware) decoding, set before the media is bound to the player.
            media.addOption(":codec=mediacodec_ndk,all");
            media.addOption(":hwdec=mediacodec");

            mCurrentMedia = media;
            // Cleared because the player now has media, so a later setMedia queues until the next
            // Stopped.
            mIsStopped = false;
            mMediaPlayer.setMedia(media);
            Log.d(TAG, "✅ Media set with hardware decoding");
            // Keep the container hidden until the reveal poller sees playback progress.
            mMaskUntilFirstFrame = true;

        } catch (Exception e) {
            Log.e(TAG, "❌ Error setting media: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * play() pendant attente d'un setMedia en cours.
     * Si play() est appelé alors qu'un setMedia attend la libération du décodeur :
     * on marque mPendingPlay=true. Après le chargement du media via Stopped,
     * on lance automatiquement mMediaPlayer.play().
     */
    public void play() {
        // Like setMedia, runs inline on the main thread or is posted there.
        runOnPlayerThread(this::playOnPlayerThread);
    }

    private void playOnPlayerThread() {
        if (mMediaPlayer == null) return;

        Log.d(TAG, "▶️  play()");
        // Cleared before the queue check, so a play() issued while a load is queued also lifts the
        // manual-stop flag.
        mManualStop = false;

        if (mWaitingForStop && mPendingPath != null) {
            // Un setMedia attend la libération du décodeur.
            // On retient qu'on veut jouer dès que le media est chargé.
            Log.d(TAG, "⏳ play() queued – waiting for pending setMedia");
            mPendingPlay = true;
            return;
        }

        // Marks the decoder busy and masks the container; the Playing event then starts the poller
        // that reveals it.
        mIsStopped = false;
        mMaskUntilFirstFrame = true;   // re-mask ; the poller reveals on playback progress
        mMediaPlayer.play();
    }

    public void pause() {
        // The Paused event that follows clears mWasPlaying, so a later Stopped will not loop.
        runOnPlayerThread(() -> {
            if (mMediaPlayer != null) {
                Log.d(TAG, "⏸️  pause()");
                mMediaPlayer.pause();
            }
        });
    }

    public void stop() {
        // Flags the stop as manual so the Stopped event does not loop, and hides the container
        // right away instead of waiting for the event.
        runOnPlayerThread(() -> {
            if (mMediaPlayer != null) {
                Log.d(TAG, "⏹️  stop() (manual)");
                mManualStop = true;
                mMediaPlayer.stop();
                setVisible(false);
            }
        });
    }

    /**
     * Reads the player on the calling thread without posting; returns false after release.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Current time in ms, read on the calling thread; 0 after release.
     */
    public long getPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getTime() : 0;
    }

    public void setPosition(final long position) {
        runOnPlayerThread(() -> {
            if (mMediaPlayer != null) mMediaPlayer.setTime(position);
        });
    }

    /**
     * Media length in ms, read on the calling thread; 0 after release.
     */
    public long getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getLength() : 0;
    }

    public void setLoop(final boolean loop) {
        // Applied on the main thread, so it affects EndReached and Stopped events handled after
        // the post runs.
        runOnPlayerThread(() -> {
            Log.d(TAG, "🔁 setLoop: " + loop);
            mLoop = loop;
        });
    }

    public void setVolume(int volume) {
        runOnPlayerThread(() -> {
            // Clamped before storing: e.g. 150 becomes 100 and -5 becomes 0.
            mVolume = Math.max(0, Math.min(100, volume)); // Stocker le volume demandé (0–100)
            applyVolumeWithRetry(0);
        });
    }

    /**
     * Applies mVolume; while the player rejects it (non-zero result), retries
     * every 80 ms, up to 15 retries.
     */
    private void applyVolumeWithRetry(int attempt) {
        if (mMediaPlayer == null) return;
        int result = mMediaPlayer.setVolume(mVolume);
        Log.d(TAG, "🔊 setVolume(" + mVolume + ") attempt " + attempt + " -> " + result);
        // Attempts run from 0 to 15, so a player that keeps rejecting the value gets 16 tries over
        // about 1.2 s (15 × 80 ms) before the retries stop.
        if (result != 0 && attempt < 15) {
            mPlayerHandler.postDelayed(() -> applyVolumeWithRetry(attempt + 1), 80L);
        }
    }

    /**
     * Caches the new size for later rebuilds, resizes the layout of all three children, and sets
     * the capped buffer and VLC window size. It returns at once before the surfaces exist, so a
     * size sent before createContainer completes is not cached.
     */
    public void updateVideoSize(final int width, final int height) {
        if (mVideoSurface == null || mMediaPlayer == null) {
            Log.w(TAG, "⚠️ Cannot update size – surfaces not initialized");
            return;
        }

        runOnActivityThread(() -> {
            try {
                Log.d(TAG, "📐 updateVideoSize " + width + "x" + height);
                mVideoWidth  = width;
                mVideoHeight = height;

                setLayoutSize(mVideoSurface.getLayoutParams(),     width, height, mVideoSurface);
                setLayoutSize(mSubtitlesSurface.getLayoutParams(), width, height, mSubtitlesSurface);
                if (mOpacityOverlay != null) {
                    setLayoutSize(mOpacityOverlay.getLayoutParams(), width, height, mOpacityOverlay);
                }

                // Cap the content resolution of the VLC surfaces (see capRenderSize)
                int[] rs = capRenderSize(width, height);
                int renderWidth = rs[0];
                int renderHeight = rs[1];

                mVideoSurface.getHolder().setFixedSize(renderWidth, renderHeight);

                IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                if (vlcVout != null) vlcVout.setWindowSize(renderWidth, renderHeight);

                mVideoSurface.requestLayout();
                mSubtitlesSurface.requestLayout();
                if (mOpacityOverlay != null) mOpacityOverlay.requestLayout();

                Log.d(TAG, "✅ Video size updated");

            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating video size: " + e.getMessage());
            }
        });
    }

    /**
     * Positions the container by margins inside the content root and sets its size. These values
     * are the on-screen box, while updateVideoSize sizes the children inside it.
     */
    public void updateGeometry(final int x, final int y, final int width, final int height) {
        if (mContainer == null) { Log.w(TAG, "⚠️ Container is null, cannot update geometry"); return; }

        runOnActivityThread(() -> {
            try {
                Log.d(TAG, "📐 updateGeometry pos(" + x + "," + y + ") size(" + width + "x" + height + ")");

                // The params come from createContainerAndAttach; if none are set, new params of
                // the requested size are made.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                if (params == null) {
                    params = new FrameLayout.LayoutParams(width, height);
                } else {
                    params.width  = width;
                    params.height = height;
                }
                // Margins serve as the x/y offset because FrameLayout places a child with no
                // gravity at top-left plus its margins.
                params.leftMargin = x;
                params.topMargin  = y;
                mContainer.setLayoutParams(params);
                mContainer.requestLayout();

                Log.d(TAG, "✅ Geometry updated");

            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating geometry: " + e.getMessage());
            }
        });
    }

    // Lift the mask and show the container. Called by the reveal poller.
    private void revealVideoSurface() {
        // The first call clears the mask and stops the poller; later calls return at once.
        if (!mMaskUntilFirstFrame) return;
        mMaskUntilFirstFrame = false;
        mMaskHandler.removeCallbacksAndMessages(null);   // stop the poller
        setVisible(true);
        StringBuilder sb = new StringBuilder("🎬 Conteneur affiché – getTime()=");
        sb.append(mMediaPlayer != null ? mMediaPlayer.getTime() : -1);
        sb.append("ms, polls=").append(mRevealPollCount);
        Log.d(TAG, sb.toString());
    }

    /**
     * Switches the whole container between VISIBLE and INVISIBLE, so it keeps its layout space.
     * Called from the Playing event, the reveal poller and stop().
     */
    public void setVisible(boolean visible) {
        if (mContainer == null) { Log.w(TAG, "⚠️ Container is null, cannot update visibility"); return; }
        runOnActivityThread(() -> {
            try {
                Log.d(TAG, "👁️ setVisible(container): " + visible);
                mContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                Log.d(TAG, "✅ Container visibility updated");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating container visibility: " + e.getMessage());
            }
        });
    }

    /**
     * Uses GONE instead of INVISIBLE, so hidden children take no layout space, unlike the
     * container in setVisible.
     */
    public void setSurfacesVisible(final boolean visible) {
        if (mVideoSurface == null) { Log.w(TAG, "⚠️ Surfaces not initialized"); return; }

        runOnActivityThread(() -> {
            int visibility = visible ? View.VISIBLE : View.GONE;
            try {
                mVideoSurface.setVisibility(visibility);
                if (mSubtitlesSurface != null) mSubtitlesSurface.setVisibility(visibility);
                if (mOpacityOverlay   != null) mOpacityOverlay.setVisibility(visibility);
                Log.d(TAG, "👁️ Surfaces visibility: " + visible);
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating surfaces visibility: " + e.getMessage());
            }
        });
    }

    /**
     * Z on the container changes its drawing order among the content root's children.
     */
    public void setZOrder(final float zOrder) {
        if (mContainer == null) { Log.w(TAG, "⚠️ Container is null, cannot update Z order"); return; }

        runOnActivityThread(() -> {
            try {
                Log.d(TAG, "🔼 setZOrder: " + zOrder);
                mContainer.setZ(zOrder);
                Log.d(TAG, "✅ Z order updated");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error updating Z order: " + e.getMessage());
            }
        });
    }

    /**
     * Shows opacity through a black overlay whose alpha is the inverse: opacity 1 gives alpha 0
     * (no change), 0 gives 255 (fully black), 0.75 gives (int)(0.25 × 255) = 63. Before the
     * surfaces exist the call is dropped.
     */
    public void setOpacity(final float opacity) {
        if (mOpacityOverlay == null) { Log.w(TAG, "⚠️ Opacity overlay is null"); return; }

        runOnActivityThread(() -> {
            int alpha = (int) ((1.0f - opacity) * 255);
            try {
                mOpacityOverlay.setBackgroundColor(android.graphics.Color.argb(alpha, 0, 0, 0));
                Log.d(TAG, "🌫️ Opacity set (overlay alpha: " + alpha + ")");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error setting opacity: " + e.getMessage());
            }
        });
    }

    /**
     * Shows or hides mParentContainer; returns silently once detachViews has cleared it.
     */
    public void setZOrderOnTop(final boolean onTop) {
        if (mParentContainer == null) return;
        runOnActivityThread(() -> {
            try {
                mParentContainer.setVisibility(onTop ? View.VISIBLE : View.INVISIBLE);
                Log.d(TAG, "📐 setZOrderOnTop: " + onTop);
            } catch (Exception e) {
                Log.e(TAG, "❌ Error setting Z order on top: " + e.getMessage());
            }
        });
    }

    /**
     * Sets the media-overlay layer of the current video surface only, so a surface rebuilt by
     * clearSurfaces starts without it.
     */
    public void setZOrderMediaOverlay(final boolean isMediaOverlay) {
        if (mVideoSurface == null) return;
        runOnActivityThread(() -> {
            try {
                mVideoSurface.setZOrderMediaOverlay(isMediaOverlay);
                Log.d(TAG, "📐 setZOrderMediaOverlay: " + isMediaOverlay);
            } catch (Exception e) {
                Log.e(TAG, "❌ Error setting media overlay: " + e.getMessage());
            }
        });
    }

    /**
     * Detaches VLC, removes and recreates the two surfaces and the overlay in mParentContainer,
     * then attaches them again. The new overlay starts transparent, so an earlier setOpacity is
     * lost.
     */
    public void clearSurfaces() {
        if (mVideoSurface == null || mParentContainer == null) return;

        runOnActivityThread(() -> {
            try {
                Log.d(TAG, "🧹 Clearing surfaces...");

                if (mMediaPlayer != null) {
                    IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                    if (vlcVout != null) vlcVout.detachViews();
                }

                if (mParentContainer != null) {
                    Context ctx = mParentContainer.getContext();
                    mParentContainer.removeView(mVideoSurface);
                    mParentContainer.removeView(mSubtitlesSurface);
                    if (mOpacityOverlay != null) mParentContainer.removeView(mOpacityOverlay);

                    // Without a cached size the new children fill the container (MATCH_PARENT),
                    // unlike the 1920x1080 default in createContainerAndAttach, and no fixed
                    // buffer or window size is set.
                    int w = mVideoWidth  > 0 ? mVideoWidth  : ViewGroup.LayoutParams.MATCH_PARENT;
                    int h = mVideoHeight > 0 ? mVideoHeight : ViewGroup.LayoutParams.MATCH_PARENT;

                    mVideoSurface    = new SurfaceView(ctx);
                    mSubtitlesSurface = new SurfaceView(ctx);
                    mSubtitlesSurface.setZOrderMediaOverlay(true);

                    mParentContainer.addView(mVideoSurface,     new ViewGroup.LayoutParams(w, h));
                    mParentContainer.addView(mSubtitlesSurface, new ViewGroup.LayoutParams(w, h));

                    mOpacityOverlay = new View(ctx);
                    mOpacityOverlay.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    mParentContainer.addView(mOpacityOverlay, new ViewGroup.LayoutParams(w, h));

                    if (mVideoWidth > 0 && mVideoHeight > 0) {
                        int[] rs = capRenderSize(mVideoWidth, mVideoHeight);
                        mVideoSurface.getHolder().setFixedSize(rs[0], rs[1]);
                    }

                    if (mMediaPlayer != null) {
                        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                        if (vlcVout != null) {
                            vlcVout.setVideoView(mVideoSurface);
                            vlcVout.setSubtitlesView(mSubtitlesSurface);
                            vlcVout.attachViews();
                            if (mVideoWidth > 0 && mVideoHeight > 0) {
                                int[] rs = capRenderSize(mVideoWidth, mVideoHeight);
                                vlcVout.setWindowSize(rs[0], rs[1]);
                            }
                        }
                    }

                    Log.d(TAG, "✅ Surfaces cleared and recreated");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ Error clearing surfaces: " + e.getMessage());
            }
        });
    }

    public void detachViews() {
        runOnPlayerThread(this::detachViewsOnPlayerThread);
    }

    /**
     * Unbinds VLC from the surfaces and drops the references to them, the overlay and
     * mParentContainer. mContainer stays in the view tree, so container calls still work, while
     * surface-level calls return early from then on.
     */
    private void detachViewsOnPlayerThread() {
        if (mMediaPlayer != null) {
            try {
                IVLCVout vlcVout = mMediaPlayer.getVLCVout();
                if (vlcVout != null) {
                    vlcVout.detachViews();
                    Log.d(TAG, "✅ Views detached");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error detaching views: " + e.getMessage());
            }
        }
        mVideoSurface    = null;
        mSubtitlesSurface = null;
        mOpacityOverlay  = null;
        mParentContainer = null;
    }

    public void release() {
        runOnPlayerThread(this::releaseOnPlayerThread);
    }

    /**
     * The watchdog is stopped first. Views are detached while mMediaPlayer is still set, because
     * detachViewsOnPlayerThread needs its video output. The Media is released before the player,
     * and the container is removed last. The shared LibVLC stays alive for other instances.
     */
    private void releaseOnPlayerThread() {
        Log.d(TAG, "=== release() ===");

        mWatchdogHandler.removeCallbacksAndMessages(null);
        mWatchdogRunnable = null;

        detachViewsOnPlayerThread();

        if (mCurrentMedia != null) {
            mCurrentMedia.release();
            mCurrentMedia = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Shared LibVLC is never released.
        mLibVLC = null;

        if (mContainer != null) {
            // Removes the container from whichever parent holds it, normally the content root.
            ViewGroup p = (ViewGroup) mContainer.getParent();
            if (p != null) p.removeView(mContainer);
            mContainer = null;
        }

        // Invalidate cppPointer
        mCppPointer = 0;

        Log.d(TAG, "✅ VLCMediaPlayer released");
    }

    // ============================================================
    // THREAD HELPERS
    // ============================================================

    /** Run on the main thread (directly if already there, otherwise via mPlayerHandler) */
    private void runOnPlayerThread(Runnable operation) {
        // Both branches end on the main thread. Calls made there run inline, in order with the
        // caller, while posts from other threads run in posting order after the current
        // main-thread work.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            operation.run();
        } else {
            mPlayerHandler.post(operation);
        }
    }

    /** Run UI operations on the Activity thread */
    private void runOnActivityThread(Runnable operation) {
        // Reaches the Activity through the video surface or, failing that, the container; with
        // neither, or with a non-Activity context, the operation is dropped. runOnUiThread runs
        // inline when already on the UI thread.
        View view = mVideoSurface != null ? mVideoSurface : mContainer;
        if (view == null) { Log.w(TAG, "⚠️ No view available for runOnActivityThread"); return; }

        Context context = view.getContext();
        if (!(context instanceof Activity)) return;

        ((Activity) context).runOnUiThread(operation);
    }

    /**
     * Edits the params in place and sets them again so the view requests a new layout; a view with
     * no params is left as is.
     */
    private void setLayoutSize(ViewGroup.LayoutParams params, int width, int height, View surface) {
        if (params == null) return;
        params.width  = width;
        params.height = height;
        surface.setLayoutParams(params);
    }

    // ============================================================
    // NATIVE CALLBACKS (C++)
    // ============================================================

    private static native void nativeOnContainerReady(long cppPointer, ViewGroup container);
    private static native void nativeOnVideoSizeChanged(long cppPointer, int width, int height);
}
