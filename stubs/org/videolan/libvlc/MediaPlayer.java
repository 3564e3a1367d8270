// Stand-in for LibVLC's MediaPlayer (a media engine and renderer that can't run here): it decodes
// nothing, but keeps the player's state and clock and reports its events on the main looper.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int Vout = 0x112;
        public static final int ESSelected = 0x116;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout mVout = new Vout();
    private EventListener mListener;
    private Media mMedia;
    private long mLength = -1;
    private boolean mPlaying;
    private boolean mStopped;   // a new player is not yet stopped
    private long mTime;         // position, as of mStartedAt while playing
    private long mStartedAt;
    private final Runnable mEnd = () -> {
        mTime = mLength;
        mPlaying = false;
        report(Event.EndReached);
    };

    /**
     * Ignores the LibVLC it is given, and no native player is made, so nothing is decoded or
     * rendered.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    /**
     * Ignores the output name and always reports success, whereas LibVLC hands the name to its
     * native player.
     */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        halt();
        mMedia = media;
        mTime = 0;
        mStopped = false;
        mLength = media != null ? readLength(media) : -1;
    }

    public void play() {
        if (mMedia == null || mPlaying) return;
        mStopped = false;
        // The only failure this stub reports is a local file that does not exist, whereas LibVLC
        // reports errors it meets while opening or decoding.
        if (mMedia.mPath != null && !new File(mMedia.mPath).exists()) {
            report(Event.EncounteredError);
            return;
        }
        if (mLength > 0 && mTime >= mLength) mTime = 0;
        mPlaying = true;
        startClock();
        report(Event.Playing);
    }

    public void pause() {
        if (!mPlaying) return;
        halt();
        report(Event.Paused);
    }

    public void stop() {
        if (mStopped) return;
        halt();
        mTime = 0;
        mStopped = true;
        report(Event.Stopped);
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * The position is the stored time plus the uptime clock's time since play or the last seek,
     * not a value read from decoded media as in LibVLC.
     */
    public long getTime() {
        return mPlaying ? mTime + SystemClock.uptimeMillis() - mStartedAt : mTime;
    }

    public void setTime(long time) {
        mTime = time;
        if (mPlaying) startClock();
    }

    public long getLength() {
        return mLength;
    }

    /** 0 once an audio output exists, that is while playing; -1 before. */
    public int setVolume(int volume) {
        return mPlaying ? 0 : -1;
    }

    public void release() {
        halt();
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startClock() {
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mEnd);
        if (mLength > 0) mHandler.postDelayed(mEnd, Math.max(0, mLength - mTime));
    }

    private void halt() {
        mTime = getTime();
        mPlaying = false;
        mHandler.removeCallbacks(mEnd);
    }

    private void report(int type) {
        mHandler.post(() -> {
            if (mListener != null) mListener.onEvent(new Event(type));
        });
    }

    /** The duration that Android reads from a local file, or -1. */
    private static long readLength(Media media) {
        if (media.mPath == null) return -1;
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(media.mPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private static class Vout implements IVLCVout {
        private SurfaceView mVideoView;
        private SurfaceView mSubtitlesView;
        private boolean mAttached;
        private int mWidth;
        private int mHeight;

        public void setVideoView(SurfaceView videoSurfaceView) {
            refuseWhileAttached();
            mVideoView = videoSurfaceView;
        }

        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
            refuseWhileAttached();
            mSubtitlesView = subtitlesSurfaceView;
        }

        public void attachViews() {
            mAttached = true;
        }

        public void detachViews() {
            mAttached = false;
        }

        public void setWindowSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        private void refuseWhileAttached() {
            if (mAttached) throw new IllegalStateException("views are attached");
        }
    }
}
