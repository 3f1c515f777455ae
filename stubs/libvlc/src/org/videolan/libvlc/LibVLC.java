/*
 * Stand-in for the native libVLC engine's Java API (libVLC cannot load on the JVM where
 * Robolectric runs). It decodes nothing: LibVLC only keeps the context and options it was given.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {

    private final Context context;
    private final List<String> options;

    /**
     * Only copies the options; the real constructor creates a native engine from them.
     */
    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(options));
    }

    /** The options given to the constructor, in order (read-only copy). */
    public List<String> getOptions() {
        return options;
    }

    /** Nothing native to free. */
    public void release() {
    }
}
