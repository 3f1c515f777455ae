/*
 * Stand-in for the native libVLC engine's Java API (libVLC cannot load on the JVM where
 * Robolectric runs). It decodes nothing: a Media only keeps the location it was made with.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;

public class Media {

    private final LibVLC libVLC;
    private final Uri uri;
    private boolean released;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    /** As in libVLC, the String form is a local file path (a string with "://" is parsed). */
    public Media(LibVLC libVLC, String path) {
        this.libVLC = libVLC;
        if (path != null && path.contains("://")) {
            this.uri = Uri.parse(path);
        } else {
            this.uri = path == null ? null : Uri.fromFile(new File(path));
        }
    }

    /** The location handed over: the Uri given, or a file: Uri for a path. */
    public Uri getUri() {
        return uri;
    }

    /** Nothing native to free; only remembered. */
    public void release() {
        released = true;
    }

    /** Whether release() was called. */
    public boolean isReleased() {
        return released;
    }

    /** Description of a video track; MediaPlayer.getCurrentVideoTrack() makes them. */
    public static class VideoTrack {

        /** Orientation values; 5 and 6 are the ones rotated by 90 degrees. */
        public static final class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;

            private Orientation() {
            }
        }

        public int orientation;
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;

        VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
