// Stand-in for LibVLC's Media: a local path or a stream URI, with its options.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final String mPath;  // local file, or null for a stream
    final Uri mUri;
    final List<String> mOptions = new ArrayList<>();

    public Media(LibVLC libVLC, String path) {
        mPath = path;
        mUri = null;
    }

    public Media(LibVLC libVLC, Uri uri) {
        mPath = null;
        mUri = uri;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    /**
     * Frees nothing here, unlike LibVLC's reference-counted release.
     */
    public void release() {
    }
}
