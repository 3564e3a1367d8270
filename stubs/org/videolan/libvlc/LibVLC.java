// Stand-in for LibVLC (a media engine whose Android library needs its native libraries): keeps the
// options that it is made with.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> mOptions;

    public LibVLC(Context context, List<String> options) {
        mOptions = new ArrayList<>(options);
    }

    public static String version() {
        return "LibVLC stand-in";
    }

    /**
     * Frees nothing here, whereas LibVLC releases its native instance.
     */
    public void release() {
    }
}
