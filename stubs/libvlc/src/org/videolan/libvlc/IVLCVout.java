/*
 * Stand-in for the native libVLC engine's Java API (libVLC cannot load on the JVM where
 * Robolectric runs). It decodes nothing and draws nothing: the video output only keeps its views
 * and window size, and calls its callbacks when the views are attached and detached.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here where libVLC has an interface, and only MediaPlayer in this package can make one.
 */
public class IVLCVout {

    public interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private SurfaceView videoView;
    private SurfaceView subtitlesView;
    private int windowWidth;
    private int windowHeight;
    private boolean attached;

    IVLCVout() {
    }

    public void setVideoView(SurfaceView view) {
        videoView = view;
    }

    public void setSubtitlesView(SurfaceView view) {
        subtitlesView = view;
    }

    /**
     * Only stored for the getters; the real video output passes the size to the engine.
     */
    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void addCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Calls onSurfacesCreated(this) on every callback (once until detachViews()). */
    public void attachViews() {
        if (attached) {
            return;
        }
        attached = true;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onSurfacesCreated(this);
        }
    }

    /** Calls onSurfacesDestroyed(this) on every callback still added, if the views were attached. */
    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onSurfacesDestroyed(this);
        }
    }

    public boolean areViewsAttached() {
        return attached;
    }

    public SurfaceView getVideoView() {
        return videoView;
    }

    public SurfaceView getSubtitlesView() {
        return subtitlesView;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }
}
