/*
 * Stand-in for the native libVLC engine's Java API (libVLC cannot load on the JVM where
 * Robolectric runs). It decodes nothing. See MediaPlayer for what the stand-in does.
 */
package org.videolan.libvlc;

/** An event sent by the player to its listener; {@code type} says which one. */
public abstract class VLCEvent {

    public final int type;

    /**
     * Unlike libVLC's, holds only the type.
     */
    protected VLCEvent(int type) {
        this.type = type;
    }
}
