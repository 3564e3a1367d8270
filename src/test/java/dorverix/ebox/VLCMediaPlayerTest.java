/*
 * Tests for VLCMediaPlayer on a launched CustomQtActivity, with a new player and container made
 * before each test. A shadow records what the static native callback receives. The main looper is
 * advanced in fake time to drive playback events, the reveal after the first frame, looping at the
 * end, volume retries and the memory watchdog. Results are read from the container's child views
 * and from messages logged under the VLCMediaPlayer tag, so those message texts are part of what
 * is checked.
 */
package dorverix.ebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.CustomQtActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VLCMediaPlayerTest.ShadowVLCMediaPlayer.class)
public class VLCMediaPlayerTest {

    /** Records what the player hands to the Qt application's native side. */
    @Implements(VLCMediaPlayer.class)
    public static class ShadowVLCMediaPlayer {
        /**
         * Static and overwritten by each call, so they hold the pointer and container of the
         * latest player only; the setup makes one player per test.
         */
        static long pointer;
        static ViewGroup container;

        @Implementation
        protected static void nativeOnContainerReady(long cppPointer, ViewGroup readyContainer) {
            pointer = cppPointer;
            container = readyContainer;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private VLCMediaPlayer player;
    private String video;

    @Before
    public void playerOnTheActivity() throws Exception {
        activity = Robolectric.buildActivity(CustomQtActivity.class).setup().get();
        // The file is created empty; where a test needs a duration, it is registered separately
        // with the metadata retriever shadow under this path.
        video = folder.newFile("clip.mp4").getPath();
        player = new VLCMediaPlayer(activity, 0x42);
        // After this call the shadow holds the container, so container() is only meaningful from
        // here on.
        player.createContainer();
    }

    /**
     * Moves the main looper's fake clock forward by ms and runs every task that falls due within
     * that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("VLCMediaPlayer").stream().anyMatch(l -> l.msg.contains(text));
    }

    private static ViewGroup container() {
        return ShadowVLCMediaPlayer.container;
    }

    /** Loads and plays a media, up to the reveal after the first frame. */
    private void play(String media) {
        player.setMedia(media);
        player.play();
        // 30 ms is enough in these tests for the first frame to arrive and the container to become
        // visible, as the first test checks.
        idle(30);
    }

    @Test
    public void aMediaQueuedUntilStoppedPlaysAndIsRevealedAfterTheFirstFrame() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0x42, ShadowVLCMediaPlayer.pointer);
        assertSame(content, container().getParent());
        // The container starts hidden with three children: the video SurfaceView first and the
        // overlay that carries opacity third, as later tests read them.
        assertEquals(View.INVISIBLE, container().getVisibility());
        assertEquals(3, container().getChildCount());

        player.updateGeometry(10, 20, 640, 360);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container().getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 640, 360),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        // Setting media and playing right away must go through the pending path: the media is
        // held, then auto-played, as the log message confirms.
        player.setMedia(video);
        player.play();
        // idle() runs only the tasks due now without moving the clock, so playback has started but
        // the container stays invisible until 30 ms have passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Auto-play after pending setMedia"));
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, container().getVisibility());
        idle(30);
        assertEquals(View.VISIBLE, container().getVisibility());

        player.release();
        assertNull(container().getParent());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aMediaSetWhilePlayingIsLoadedOnceTheDecoderStops() {
        play(video);
        String stream = "https://media.invalid/next.mp4";
        // A second media given while the first plays is queued and only loaded once the decoder
        // stops; it does not start by itself, so play must be called again.
        player.setMedia(stream);
        assertTrue(logged("Decoder busy – queuing media: " + stream));

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Loading pending media: " + stream));
        assertTrue(logged("Network media"));
        assertFalse(player.isPlaying());
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseSeekPositionAndDuration() {
        // getDuration takes this value from the retriever shadow, keyed by the file path, so it
        // returns 5000 here.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        play(video);
        idle(370);
        player.pause();
        idle(100);

        assertFalse(player.isPlaying());
        // 30 ms inside play plus 370 ms makes 400 ms of playback when pause is called; the
        // following 100 ms idle must not move the position.
        assertEquals(400, player.getPosition());
        player.setPosition(2500);
        assertEquals(2500, player.getPosition());
        assertEquals(5000, player.getDuration());
    }

    @Test
    public void aMediaLoopsWhenItsEndIsReached() {
        // With a 1000 ms duration, 30 plus 970 ms reaches the end exactly, and the player must
        // loop back to position 0 and keep playing.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        play(video);
        idle(970);

        assertTrue(logged("Looping from EndReached"));
        assertTrue(player.isPlaying());
        assertEquals(0, player.getPosition());
    }

    @Test
    public void aManualStopHidesThePlayerWithoutLooping() {
        play(video);
        // Stop hides the container at once, and the end event that follows must not restart
        // playback.
        player.stop();
        assertEquals(View.INVISIBLE, container().getVisibility());
        idle(500);

        assertTrue(logged("Manual stop – not looping"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void aMissingFileIsAnError() {
        // A path in the temporary folder that was never created, so loading it must log an error
        // and leave the player stopped.
        play(new File(folder.getRoot(), "missing.mp4").getPath());

        assertTrue(logged("VLC error occurred"));
        assertFalse(player.isPlaying());
    }

    @Test
    public void theVolumeIsClampedAndRetriedUntilPlaybackTakesIt() {
        // 150 is clamped to 100; with nothing playing, the set call returns -1 and is retried,
        // logged as attempt 1 within 80 ms. Once playback runs, attempt 0 returns 0.
        player.setVolume(150);
        idle(80);
        assertTrue(logged("setVolume(100) attempt 1 -> -1"));

        play(video);
        assertTrue(logged("setVolume(100) attempt 0 -> 0"));
    }

    @Test
    public void theRenderSizeIsCappedAt1080pAndKeptWhenSurfacesAreRecreated() {
        // A 3840 by 2160 request: the SurfaceView keeps the full size while the VLC video output
        // gets 1920 by 1080, and recreating the surfaces must keep both sizes.
        player.updateVideoSize(3840, 2160);
        player.clearSurfaces();

        SurfaceView video = (SurfaceView) container().getChildAt(0);
        assertEquals(3840, video.getLayoutParams().width);
        assertEquals(2160, video.getLayoutParams().height);
        // Reads the private fields mMediaPlayer, mWidth and mHeight by reflection, so renaming any
        // of them breaks this test.
        Object vout = ((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer")).getVLCVout();
        assertEquals(1920, (int) ReflectionHelpers.getField(vout, "mWidth"));
        assertEquals(1080, (int) ReflectionHelpers.getField(vout, "mHeight"));
    }

    @Test
    public void layoutCallsShapeTheContainerAndItsSurfaces() {
        View video = container().getChildAt(0);
        player.setOpacity(0.25f);
        player.setZOrder(3f);
        player.setSurfacesVisible(false);
        player.setZOrderOnTop(false);

        // Opacity 0.25 becomes a black overlay of alpha 191 on the third child, which matches 255
        // times 0.75.
        assertEquals(Color.argb(191, 0, 0, 0), ((ColorDrawable) container().getChildAt(2).getBackground()).getColor());
        assertEquals(3f, container().getZ(), 0f);
        assertEquals(View.GONE, video.getVisibility());
        // The container is still INVISIBLE because nothing has played yet.
        assertEquals(View.INVISIBLE, container().getVisibility());

        // clearSurfaces swaps in a new video view but keeps three children and logs no error.
        player.clearSurfaces();
        assertEquals(3, container().getChildCount());
        assertNotSame(video, container().getChildAt(0));
        assertFalse(logged("Error clearing surfaces"));

        // After detachViews, surface calls only log that the surfaces are not initialised.
        player.detachViews();
        player.setSurfacesVisible(true);
        assertTrue(logged("Surfaces not initialized"));
    }

    @Test
    public void theWatchdogLogsMemoryAndRelaunchesWhenMemoryIsLow() throws Exception {
        ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
        // 2048 MB total and 512 MB free give 1536 MB used, or 75.0 percent, which is the log line
        // expected below.
        low.totalMem = 2048L << 20;
        low.availMem = 512L << 20;
        low.lowMemory = true;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
        File log = new File(activity.getFilesDir(), "memory_log.txt");
        // A log just over 5 MB must be rotated, unchanged in size, to memory_log_old.txt, leaving
        // a new log with only the line written in this run.
        try (RandomAccessFile full = new RandomAccessFile(log, "rw")) {
            full.setLength(5 * 1024 * 1024 + 1);
        }

        idle(5 * 60 * 1000);  // never a second more: the process is killed 1 s after the alarm

        assertEquals(5 * 1024 * 1024 + 1, new File(activity.getFilesDir(), "memory_log_old.txt").length());
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("| Used: 1536MB/2048MB (75.0%) | LowMem: true"));
        // The relaunch intent is read back from the alarm's PendingIntent; it must target
        // CustomQtActivity with CLEAR_TASK and NEW_TASK set, while other flags are allowed.
        Intent relaunch = shadowOf(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CustomQtActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPlayerNeedsAnActivity() {
        // The application context is not an activity, so construction throws
        // IllegalArgumentException.
        new VLCMediaPlayer(activity.getApplicationContext(), 1);
    }
}
