// Stand-in for LibVLC's video output: the views that a player renders into.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Declares fewer methods than LibVLC's IVLCVout.
 */
public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setSubtitlesView(SurfaceView subtitlesSurfaceView);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
