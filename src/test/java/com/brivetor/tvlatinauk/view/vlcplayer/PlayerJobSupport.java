/*
 * Adds helpers for the player tests on top of PlayerTestSupport: serving longer media, writing
 * files, reading a screen's current MediaPlayer, and waiting for playback or for background open
 * checks. The waits poll through waitFor, which also runs the main looper, so posted results are
 * handled while waiting.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.app.Activity;
import android.view.View;

import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.stub.IptvServer;

import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Helpers for the job tests: longer media, timed idling, clicks, controllers. */
public abstract class PlayerJobSupport extends PlayerTestSupport {

    /** 120 s of media at the stand-in's nominal rate. */
    static final int LONG_MEDIA = 120 * 16000;

    /** Restarts the stand-in server on a copy of its data whose media lasts 120 s. */
    protected void serveLongMedia() throws IOException {
        // Copies the data folder's top-level files into a fresh temp folder, then writes a new
        // media/sample.ts of LONG_MEDIA zero bytes. Folders are registered for deleteOnExit before
        // their files because the JVM deletes in reverse order of registration, and a folder must
        // be empty to be removed.
        File data = Files.createTempDirectory("iptvdata").toFile();
        data.deleteOnExit();
        new File(data, "media").deleteOnExit();
        for (File f : new File("stubs/iptvserver/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(data, f.getName()).toPath());
                new File(data, f.getName()).deleteOnExit();
            }
        }
        write(new File(data, "media/sample.ts"), LONG_MEDIA).deleteOnExit();
        // The new server takes a free port, so serverPort is rewritten for the app to reach it.
        server.stop();
        server = IptvServer.start(0, data);
        context.getSharedPreferences("loginPrefs", 0).edit()
                .putString("serverPort", String.valueOf(server.getPort())).apply();
    }

    /**
     * Creates the parent folders and overwrites the file with the given number of zero bytes.
     */
    static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
        return file;
    }

    static File recording(String name, int bytes) throws IOException {
        return write(new File(ToastHelper.getRecordingsFolder(), name), bytes);
    }


    /** The screen's current media player (each start builds a new one). */
    static MediaPlayer mp(Activity screen) {
        // Each screen type keeps its own player field, and anything not listed is cast to the
        // recording screen. The field's current value is returned, so tests compare instances to
        // detect a new player.
        if (screen instanceof NSTVLCPlayerVODActivity) {
            return ((NSTVLCPlayerVODActivity) screen).player.mediaPlayer;
        } else if (screen instanceof NSTVLCPlayerSeriesActivity) {
            return ((NSTVLCPlayerSeriesActivity) screen).player.mediaPlayer;
        } else if (screen instanceof NSTVLCPlayerArchiveActivity) {
            return ((NSTVLCPlayerArchiveActivity) screen).player.mediaPlayer;
        }
        return ((NSTVLCPlayerRecordingActivity) screen).vlcPlayer.mediaPlayer;
    }

    static void waitPlaying(final Activity screen, final String address) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MediaPlayer player = mp(screen);
                // The address must match the media's URI string exactly, scheme and port included.
                return player != null && player.isPlaying() && player.getMedia().getUri().toString().equals(address);
            }
        });
    }

    /** Waits for the stand-in's open checks to end, then runs what they posted. */
    static void waitOpenChecks() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks every live thread by name, so finished checks from earlier opens do not
                // block the wait.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("libvlc-stand-in-open") && thread.isAlive()) {
                        return false;
                    }
                }
                return true;
            }
        });
        idle();
    }



    /**
     * Throws NullPointerException when the id is not in the layout.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Presses a seek button twice, the second 2.5 s after the first seek ran: the time moves two steps
     * (within 4 s, as the catch-up screen seeks from its seek bar, which lags by up to 2 s a seek).
     */
    static void assertTwoSeekStepsAcrossOverlayWait(Activity screen, int button, long step) {
        long start = mp(screen).getTime();
        click(screen, button);
        idleFor(3500);
        click(screen, button);
        idleFor(1000);
        // The 4500 is the 3500 and 1000 ms idled. With start 20000 and step 10000 the expected
        // time is 44500, accepted from 40500 to 48500.
        org.junit.Assert.assertEquals(start + 4500 + 2 * step, mp(screen).getTime(), 4000);
    }
}
