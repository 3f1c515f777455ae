package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.brivetor.myiptv.media.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The jobs of the catch-up and recordings screens. */
@RunWith(RobolectricTestRunner.class)
public class CatchUpRecordingTest extends PlayerJobSupport {

    static final String START = "2026-12-15:06-00";

    static Intent catchUp() {
        return new Intent().putExtra("OPENED_STREAM_ID", 101).putExtra("VIDEO_NUM", 1)
                .putExtra("VIDEO_TITLE", "News One").putExtra("STREAM_START_TIME", START)
                .putExtra("STREAM_STOP_TIME", "2");
    }

    @Test
    public void catchUpSeeksForwardAndBack() throws Exception {
        serveLongMedia();
        NSTVLCPlayerArchiveActivity archive = launch(NSTVLCPlayerArchiveActivity.class, catchUp());
        waitPlaying(archive, address("timeshift/demo/demo123/2/" + START + "/101.ts"));
        idleFor(3000);
        click(archive, R.id.exo_ffwd);
        assertEquals("+10s", text(archive, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(11000, mp(archive).getTime(), 1100);
        idleFor(3000);
        click(archive, R.id.exo_rew);
        assertEquals("-10s", text(archive, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(6000, mp(archive).getTime(), 1100);
    }

    @Test
    public void catchUpPositionIsSavedOnStop() throws Exception {
        serveLongMedia();
        ActivityController<NSTVLCPlayerArchiveActivity> screen = start(NSTVLCPlayerArchiveActivity.class, catchUp());
        NSTVLCPlayerArchiveActivity archive = screen.get();
        waitPlaying(archive, address("timeshift/demo/demo123/2/" + START + "/101.ts"));
        idleFor(4000);
        long played = mp(archive).getTime();
        screen.pause().stop();
        assertEquals(String.valueOf(played),
                context.getSharedPreferences("currentSeekTime", 0).getString("currentSeekTime", ""));
        screen.restart().resume();
        waitPlaying(archive, address("timeshift/demo/demo123/2/" + START + "/101.ts"));
        idleFor(1000);
        assertTrue(mp(archive).getTime() >= played);
    }

    @Test
    public void recordingNextAndPreviousFileWrapAround() throws Exception {
        File first = recording("a.ts", 32000);
        File second = recording("b.ts", 32000);
        NSTVLCPlayerRecordingActivity rec = launch(NSTVLCPlayerRecordingActivity.class, new Intent()
                .putExtra("VIDEO_NUM", 1).putExtra("VIDEO_PATH", second.getAbsolutePath()));
        waitPlaying(rec, "file://" + second.getAbsolutePath());
        click(rec, R.id.exo_next);
        assertEquals("a.ts", title(rec));
        idleFor(1500);
        waitPlaying(rec, "file://" + first.getAbsolutePath());
        key(rec, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("b.ts", title(rec));
        idleFor(1500);
        waitPlaying(rec, "file://" + second.getAbsolutePath());
    }

    @Test
    public void catchUpAndRecordingSeekAgainWithinThreeSeconds() throws Exception {
        serveLongMedia();
        NSTVLCPlayerArchiveActivity archive = launch(NSTVLCPlayerArchiveActivity.class, catchUp());
        waitPlaying(archive, address("timeshift/demo/demo123/2/" + START + "/101.ts"));
        idleFor(3000);
        assertTwoSeekStepsAcrossOverlayWait(archive, R.id.exo_ffwd, 10000);
        assertTwoSeekStepsAcrossOverlayWait(archive, R.id.exo_rew, -10000);
        File file = recording("long.ts", LONG_MEDIA);
        NSTVLCPlayerRecordingActivity rec = launch(NSTVLCPlayerRecordingActivity.class, new Intent()
                .putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", file.getAbsolutePath()));
        waitPlaying(rec, "file://" + file.getAbsolutePath());
        idleFor(2000);
        assertTwoSeekStepsAcrossOverlayWait(rec, R.id.exo_ffwd, 10000);
        assertTwoSeekStepsAcrossOverlayWait(rec, R.id.exo_rew, -10000);
    }

    @Test
    public void recordingLeftBeforeTheSwitchStaysStoppedUntilResumed() throws Exception {
        File first = recording("a.ts", 32000);
        File second = recording("b.ts", 32000);
        ActivityController<NSTVLCPlayerRecordingActivity> screen = start(NSTVLCPlayerRecordingActivity.class,
                new Intent().putExtra("VIDEO_NUM", 1).putExtra("VIDEO_PATH", second.getAbsolutePath()));
        NSTVLCPlayerRecordingActivity rec = screen.get();
        waitPlaying(rec, "file://" + second.getAbsolutePath());
        click(rec, R.id.exo_next);
        screen.pause().stop();
        idleFor(1500);
        waitOpenChecks();
        assertFalse(mp(rec).isPlaying());
        screen.restart().resume();
        waitPlaying(rec, "file://" + first.getAbsolutePath());
    }
}
