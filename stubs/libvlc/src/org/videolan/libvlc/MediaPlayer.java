/*
 * Stand-in for the native libVLC engine's Java API (libVLC cannot load on the JVM where
 * Robolectric runs). It decodes nothing and shows nothing. What it does:
 * - play() checks on a background thread that the media can be opened: a file path or file: Uri
 *   naming a readable file, or an http(s) address answering 2xx to a GET (only the headers are
 *   read; 3 s connect and read timeouts). Then, on the main looper: Buffering and Playing events
 *   and isPlaying() true, or an EncounteredError event. play() while paused just resumes.
 * - While playing, the time runs with SystemClock.uptimeMillis(); TimeChanged and PositionChanged
 *   events come about once a second. pause() stops the clock (no event), stop() resets it and
 *   sends Stopped, setTime()/setPosition() move it. After a new media opens, the time holds at 0
 *   for the LibVLC option --network-caching=N (N ms; 0 when not given), as the engine's does
 *   while it fills its buffer.
 * - release() stops the player; a released player sends no more events.
 * - Length: the media's size in bytes at a nominal BYTES_PER_SECOND = 16000 bytes per second of
 *   media (a 160 000-byte file lasts 10 s). Unknown (0) when an address gives no Content-Length;
 *   then getPosition() is 0 and the time runs on for ever. When the time reaches a known length:
 *   EndReached and not playing (a later play() opens the media again from the start).
 * - Tracks, once the media has been opened: audio {-1 "Disable", 1 "Track 1"}, subtitles
 *   {-1 "Disable"}. Track ids, delays (microseconds), aspect ratio and scale are kept and read
 *   back. getCurrentVideoTrack(): 1280x720, SAR 1:1, orientation 0 while the media is open
 *   (playing or paused), null otherwise.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaPlayer {

    /** Nominal rate at which a media's bytes are "played". */
    public static final long BYTES_PER_SECOND = 16000;
    /** Nominal video size reported by getCurrentVideoTrack(). */
    public static final int VIDEO_WIDTH = 1280;
    public static final int VIDEO_HEIGHT = 720;
    static final int TIMEOUT_MS = 3000;
    static final long TICK_MS = 1000;

    public static class Event extends VLCEvent {
        /**
         * Names match the real player's events but not its numbers, and the real Opening and
         * Paused types are missing, so listeners should test these names rather than literal
         * codes.
         */
        public static final int Stopped = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int PositionChanged = 7;
        public static final int SeekableChanged = 8;
        public static final int ESSelected = 9;
        public static final int ESDeleted = 10;
        public static final int Vout = 11;

        /**
         * Carries only its type: the real event also has values read through getters such as
         * getBuffering() or getTimeChanged(), which this stub does not offer.
         */
        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final LibVLC libVLC;
    private final long cachingMs;
    private boolean released;
    private final IVLCVout vout = new IVLCVout();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;

    // Bumped by stop()/setMedia() so results and ticks of an earlier start are dropped.
    private int generation;
    private boolean opening;
    private boolean pauseWhenOpened;
    private boolean opened;
    private boolean playing;
    private long lengthMs;
    private long baseTimeMs;
    private long clockStart;

    private int audioTrack = -1;
    private int spuTrack = -1;
    private long audioDelay;
    private long spuDelay;
    private String aspectRatio;
    private float scale;
    private boolean videoTrackEnabled = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
        long caching = 0;
        for (String option : libVLC.getOptions()) {
            if (option.startsWith("--network-caching=")) {
                caching = Long.parseLong(option.substring("--network-caching=".length()));
            }
        }
        cachingMs = caching;
    }

    public void release() {
        stop();
        listener = null;
        released = true;
    }

    /** Whether release() was called. */
    public boolean isReleased() {
        return released;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    /** The media handed to setMedia(), or null. */
    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        if (opened) {
            startClock();
            send(Event.Playing);
            return;
        }
        pauseWhenOpened = false;
        if (opening) {
            return;
        }
        opening = true;
        final int gen = generation;
        final Uri uri = media.getUri();
        Thread checker = new Thread(new Runnable() {
            @Override
            public void run() {
                final long size = probe(uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        opened(gen, size);
                    }
                });
            }
        }, "libvlc-stand-in-open");
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * Sends no event, unlike the real player, which reports a Paused event.
     */
    public void pause() {
        if (opening) {
            pauseWhenOpened = true;
        }
        if (playing) {
            baseTimeMs = getTime();
            playing = false;
            mainHandler.removeCallbacks(tick);
        }
    }

    public void stop() {
        boolean active = opening || opened;
        generation++;
        mainHandler.removeCallbacks(tick);
        opening = false;
        pauseWhenOpened = false;
        opened = false;
        playing = false;
        baseTimeMs = 0;
        lengthMs = 0;
        if (active) {
            send(Event.Stopped);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Milliseconds of media played. */
    public long getTime() {
        long t = baseTimeMs;
        if (playing) {
            t += Math.max(0, SystemClock.uptimeMillis() - clockStart);
        }
        if (lengthMs > 0 && t > lengthMs) {
            t = lengthMs;
        }
        return t;
    }

    public void setTime(long time) {
        if (!opened) {
            return;
        }
        if (time < 0) {
            time = 0;
        }
        if (lengthMs > 0 && time > lengthMs) {
            time = lengthMs;
        }
        baseTimeMs = time;
        clockStart = SystemClock.uptimeMillis();
    }

    /** Fraction (0..1) of a known length played; 0 when the length is unknown. */
    public float getPosition() {
        return lengthMs > 0 ? (float) getTime() / lengthMs : 0f;
    }

    public void setPosition(float position) {
        if (lengthMs > 0) {
            setTime((long) (position * lengthMs));
        }
    }

    /**
     * Only stored and never read; the real player turns its video track off or back on.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    /**
     * Ignores both arguments; the real player shows the media title on its video output at this
     * position for this many milliseconds.
     */
    public void setVideoTitleDisplay(int position, int timeout) {
    }

    public TrackDescription[] getAudioTracks() {
        if (!opened) {
            return null;
        }
        return new TrackDescription[] {
                new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
    }

    public TrackDescription[] getSpuTracks() {
        if (!opened) {
            return null;
        }
        return new TrackDescription[] {new TrackDescription(-1, "Disable")};
    }

    public void setAudioTrack(int id) {
        audioTrack = id;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setSpuTrack(int id) {
        spuTrack = id;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /** Delay in microseconds. */
    public void setAudioDelay(long delay) {
        audioDelay = delay;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    /** Delay in microseconds. */
    public void setSpuDelay(long delay) {
        spuDelay = delay;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    /**
     * Aspect ratio and scale are only kept; the real player rescales its video output with them,
     * while this stub's reported video size never changes.
     */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        if (!opened) {
            return null;
        }
        return new Media.VideoTrack(VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1, 0);
    }

    private void opened(int gen, long size) {
        if (gen != generation || !opening) {
            return;
        }
        opening = false;
        if (size < 0) {
            send(Event.EncounteredError);
            return;
        }
        opened = true;
        lengthMs = size * 1000 / BYTES_PER_SECOND;
        baseTimeMs = 0;
        send(Event.Buffering);
        if (gen != generation || pauseWhenOpened) {
            pauseWhenOpened = false;
            return;
        }
        startClock();
        clockStart += cachingMs;
        send(Event.Playing);
    }

    private void startClock() {
        playing = true;
        clockStart = SystemClock.uptimeMillis();
        mainHandler.removeCallbacks(tick);
        mainHandler.postDelayed(tick, nextDelay());
    }

    private long nextDelay() {
        long delay = TICK_MS;
        if (lengthMs > 0) {
            delay = Math.max(0, Math.min(delay, lengthMs - getTime()));
        }
        return delay;
    }

    private void onTick() {
        if (!playing) {
            return;
        }
        int gen = generation;
        if (lengthMs > 0 && getTime() >= lengthMs) {
            baseTimeMs = lengthMs;
            playing = false;
            opened = false;
            send(Event.EndReached);
            return;
        }
        send(Event.TimeChanged);
        if (gen != generation || !playing) {
            return;
        }
        send(Event.PositionChanged);
        if (gen == generation && playing) {
            mainHandler.postDelayed(tick, nextDelay());
        }
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    /** Size in bytes (0 = unknown) if the media can be opened, -1 if not. */
    static long probe(Uri uri) {
        if (uri == null) {
            return -1;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        try {
            if (scheme.isEmpty() || scheme.equals("file")) {
                String path = uri.getPath();
                if (path == null) {
                    return -1;
                }
                File file = new File(path);
                return file.isFile() && file.canRead() ? file.length() : -1;
            }
            // Only http and https addresses and local files open here; any other scheme, such as
            // rtsp, gives EncounteredError although the real engine can play it.
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code < 200 || code > 299) {
                        return -1;
                    }
                    long length = conn.getContentLength();
                    String header = conn.getHeaderField("Content-Length");
                    if (header != null) {
                        length = Long.parseLong(header.trim());
                    }
                    return length > 0 ? length : 0;
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }
}
