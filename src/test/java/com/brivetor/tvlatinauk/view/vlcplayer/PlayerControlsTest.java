/*
 * Drives the player screens (catch-up, series, recording and live EPG) through Robolectric against
 * the local IptvServer and checks the behaviour they share: play/pause buttons and media keys, the
 * controls' timeout, aspect-ratio cycling and its saved preference, the track popup, swipe
 * gestures, and the retry loop that follows a failed open. Each test opens screens through the
 * base classes' helpers, then moves the main looper's clock with idleFor so that posted timers
 * fire at known points. It calls waitOpenChecks or waitPlaying wherever a background open must
 * finish first. Server and login state come from the base class's @Before, so tests that stop the
 * server restart it on the same port to keep the saved port and the expected addresses valid.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.SeriesRepository;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.pojo.Episode;
import com.brivetor.tvlatinauk.stub.IptvServer;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer2;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.util.Arrays;

/** What every player does: play/pause, controls, aspect ratio, tracks, gestures, error retries. */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest extends PlayerJobSupport {

    /**
     * Opens the catch-up screen with CatchUpRecordingTest's intent and returns only once its
     * player runs the timeshift address built from START for stream 101, so callers always start
     * from a playing state.
     */
    private NSTVLCPlayerArchiveActivity catchUp() {
        NSTVLCPlayerArchiveActivity archive = launch(NSTVLCPlayerArchiveActivity.class, CatchUpRecordingTest.catchUp());
        waitPlaying(archive, address("timeshift/demo/demo123/2/" + CatchUpRecordingTest.START + "/101.ts"));
        return archive;
    }

    /**
     * The id is parsed to an int before it goes into the extra, so a non-numeric id fails here
     * with NumberFormatException; callers put the episode into SeriesRepository first.
     */
    private NSTVLCPlayerSeriesActivity series(String id) {
        return launch(NSTVLCPlayerSeriesActivity.class, new Intent().putExtra("OPENED_STREAM_ID", Integer.parseInt(id)));
    }

    @Test
    public void playAndPauseWithButtonsAndMediaKeys() {
        NSTVLCPlayerArchiveActivity archive = catchUp();
        click(archive, R.id.exo_pause);
        assertFalse(mp(archive).isPlaying());
        // Pausing and playing must also swap which of the two buttons is visible, not only change
        // the player's state.
        assertTrue(shown(archive, R.id.exo_play) && !shown(archive, R.id.exo_pause));
        click(archive, R.id.exo_play);
        assertTrue(mp(archive).isPlaying());
        assertTrue(shown(archive, R.id.exo_pause) && !shown(archive, R.id.exo_play));
        // Media keys go straight to the activity's key handlers; PLAY_PAUSE toggles, so right
        // after PLAY it pauses.
        key(archive, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(mp(archive).isPlaying());
        key(archive, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(mp(archive).isPlaying());
        key(archive, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(mp(archive).isPlaying());
    }

    @Test
    public void okKeyTogglesControlsAndTheyHideAfterSevenSeconds() throws Exception {
        // The default media runs out within the 8 s another test waits, so the 120 s copy keeps
        // this screen playing through the 7.1 s below and the controls hide only because of their
        // timer.
        serveLongMedia();
        NSTVLCPlayerArchiveActivity archive = catchUp();
        assertTrue(shown(archive, R.id.app_video_top_box) && shown(archive, R.id.controls));
        key(archive, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown(archive, R.id.app_video_top_box) || shown(archive, R.id.controls));
        key(archive, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(archive, R.id.app_video_top_box) && shown(archive, R.id.controls));
        // 6900 ms then 200 ms: the controls must still be up 6.9 s after the second OK press and
        // gone by 7.1 s, which pins the hide delay between the two.
        idleFor(6900);
        assertTrue(shown(archive, R.id.controls));
        idleFor(200);
        assertFalse(shown(archive, R.id.app_video_top_box) || shown(archive, R.id.controls));
    }

    @Test
    public void aspectRatioCyclesShowsSavesAndAppliesOnNextStart() {
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4")));
        NSTVLCPlayerSeriesActivity series = series("301");
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        // From the default, the first press gives "4:3", hands the player that same aspect string
        // and shows the ll_aspect_ratio banner.
        click(series, R.id.btn_aspect_ratio);
        assertEquals("4:3", text(series, R.id.app_aspect_ratio_text));
        assertEquals("4:3", mp(series).getAspectRatio());
        assertTrue(shown(series, R.id.ll_aspect_ratio));
        click(series, R.id.btn_aspect_ratio);
        assertEquals("Centre", text(series, R.id.app_aspect_ratio_text));
        // After the second press ("Centre"), index 5 is stored under aspect_ratio in loginPrefs,
        // and the banner is gone 3 s later.
        assertEquals(5, context.getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", 0));
        idleFor(3000);
        assertFalse(shown(series, R.id.ll_aspect_ratio));
        // A fresh screen reads the saved index: for "Centre" its player starts at scale 1 with no
        // aspect-ratio string.
        NSTVLCPlayerSeriesActivity again = series("301");
        assertEquals(1f, mp(again).getScale(), 0f);
        assertNull(mp(again).getAspectRatio());
    }

    @Test
    public void trackPopupListsChoosesAndDelaysTracksAndBrowses() throws Exception {
        File file = recording("a.ts", 32000);
        NSTVLCPlayerRecordingActivity rec = launch(NSTVLCPlayerRecordingActivity.class, new Intent()
                .putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", file.getAbsolutePath()));
        waitPlaying(rec, "file://" + file.getAbsolutePath());
        click(rec, R.id.exo_subtitle);
        // The popup is outside the activity's view tree, so it is fetched through Robolectric's
        // application shadow and its controls are clicked directly.
        PopupWindow popup = shadowOf(rec.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        RadioGroup audio = content.findViewById(R.id.audio_radio_group);
        RadioGroup subtitles = content.findViewById(R.id.subtitle_radio_group);
        // Each group starts with a "Disable" entry followed by the tracks: this media has one
        // audio track and no subtitles, and the audio track (child 1) is preselected.
        assertEquals("Disable, Track 1", labels(audio));
        assertEquals("Disable", labels(subtitles));
        assertTrue(((RadioButton) audio.getChildAt(1)).isChecked());

        // Each delay button moves 50 ms: two plus presses give 100 ms and one minus gives -50 ms.
        // The player and the saved values hold microseconds, so 100 ms becomes 100000.
        content.findViewById(R.id.audio_delay_plus).performClick();
        content.findViewById(R.id.audio_delay_plus).performClick();
        content.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals("100 ms", ((TextView) content.findViewById(R.id.audio_delay_ms)).getText().toString());
        assertEquals("-50 ms", ((TextView) content.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(100000, mp(rec).getAudioDelay());
        assertEquals("100000", saved("currentAudioTrackDelay"));
        assertEquals("-50000", saved("currentSubtitleTrackDelay"));

        // Browsing needs READ_EXTERNAL_STORAGE: the press made without it adds no fragment tagged
        // "optional-identifier", and the press after granting it does.
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        idle();
        assertNull(rec.getSupportFragmentManager().findFragmentByTag("optional-identifier"));
        shadowOf(rec).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        idle();
        assertNotNull(rec.getSupportFragmentManager().findFragmentByTag("optional-identifier"));

        // Child 0 is "Disable": choosing it sets audio track -1 and saves "-1" for both kinds of
        // track, and the popup closes itself within 500 ms.
        audio.getChildAt(0).performClick();
        subtitles.getChildAt(0).performClick();
        assertEquals(-1, mp(rec).getAudioTrack());
        assertEquals("-1", saved("currentAudioTrack"));
        assertEquals("-1", saved("currentSubtitleTrack"));
        idleFor(500);
        assertFalse(popup.isShowing());
    }

    /**
     * Joins the buttons' texts with ", " in child order; for example, two buttons give "Disable,
     * Track 1".
     */
    private static String labels(RadioGroup group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            text.append(i > 0 ? ", " : "").append(((RadioButton) group.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * Each value lives in a preference file named after its own key and is read as a string, null
     * when it was never saved.
     */
    private String saved(String name) {
        return context.getSharedPreferences(name, 0).getString(name, null);
    }

    @Test
    public void verticalSwipeSetsVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        serveLongMedia();
        NSTVLCPlayerArchiveActivity archive = catchUp();
        View box = archive.findViewById(R.id.app_video_box);
        int width = archive.getResources().getDisplayMetrics().widthPixels;
        // The height comes from the video surface while x comes from the display width, so 0.75
        // lands on the right half and 0.25 on the left.
        int height = archive.findViewById(R.id.sfView).getHeight();
        AudioManager audio = (AudioManager) archive.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0, so the result depends only on the swipe: moving up half the height
        // (0.9 to 0.4) sets about half of max, within 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        swipe(box, width * 0.75f, height * 0.9f, height * 0.4f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        assertTrue(shown(archive, R.id.app_video_volume_box) && !shown(archive, R.id.app_video_brightness_box));
        // The label is the truncated percentage of max: with max 15 and volume 7 it reads "46%".
        assertEquals((int) (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100.0 / max) + "%",
                text(archive, R.id.app_video_volume));

        // On the left, an upward swipe of 0.3 of the height sets window brightness to about 0.8,
        // shown as "80%". It swaps the volume box for the brightness box, which hides within 500
        // ms.
        swipe(box, width * 0.25f, height * 0.9f, height * 0.6f);
        assertEquals(0.8f, archive.getWindow().getAttributes().screenBrightness, 0.02f);
        assertTrue(shown(archive, R.id.app_video_brightness_box) && !shown(archive, R.id.app_video_volume_box));
        assertEquals("80%", text(archive, R.id.app_video_brightness));
        idleFor(500);
        assertFalse(shown(archive, R.id.app_video_brightness_box));
    }

    /**
     * Sends a vertical drag at a fixed x: down at fromY, moves to the midpoint and then to toY 20
     * ms apart, up at 60 ms, all sharing down time t. It then runs what the handlers posted.
     */
    private static void swipe(View box, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, toY, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, toY, 0));
        idle();
    }

    @Test
    public void anAddressThatFailsIsRetriedFiveTimesThenReported() {
        // Episode 999 has no media on the server, so every open fails.
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("999", "Lost", "mp4")));
        NSTVLCPlayerSeriesActivity series = series("999");
        waitOpenChecks();
        String error = series.getString(R.string.play_back_error);
        // Each failed attempt shows "<error> (n/5)" 3 s after its open check, and waitOpenChecks
        // then lets the next attempt's check finish before the next 3 s.
        for (int n = 1; n <= 5; n++) {
            idleFor(3000);
            assertEquals(error + " (" + n + "/5)", ShadowToast.getTextOfLatestToast());
            waitOpenChecks();
        }
        // A sixth wait adds no toast: after five attempts the screen shows small_problem in its
        // status box and drops its LibVLC instance.
        idleFor(3000);
        assertEquals(5, ShadowToast.shownToastCount());
        assertTrue(shown(series, R.id.app_video_status));
        assertEquals(series.getString(R.string.small_problem), text(series, R.id.app_video_status_text));
        assertNull(series.player.libVlc);
    }

    @Test
    public void liveRetryOutlivesASwipeAndAChannelChangeEndsIt() {
        // Channel 1 points at the missing stream 999 and channel 2 at 101, so VIDEO_NUM 1 opens
        // the failing channel and CHANNEL_UP moves to the working one.
        new ChannelDatabase(context).replaceStreams("live", Arrays.asList(category("1", "News")), Arrays.asList(
                stream("1", "Lost", "999", "live", "1", ""), stream("2", "News One", "101", "live", "1", "")));
        NSTVLCPlayerEPGActivity epg = launch(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 1));
        waitOpenChecks();
        int width = epg.getResources().getDisplayMetrics().widthPixels;
        // A volume swipe during the retry wait must not cancel it: the first retry toast still
        // appears.
        swipe(epg.findViewById(R.id.app_video_box), width * 0.75f, 300, 200);
        idleFor(3000);
        assertEquals(epg.getString(R.string.play_back_error) + " (1/5)", ShadowToast.getTextOfLatestToast());
        waitOpenChecks();
        MediaPlayer failed = epg.playerController.mediaPlayer;
        // Changing channel ends the retry: the failed player is released, no second toast appears,
        // and the screen now plays stream 101. The 1500 ms covers the channel switch delay.
        key(epg, KeyEvent.KEYCODE_CHANNEL_UP);
        idleFor(1500);
        waitOpenChecks();
        idleFor(3000);
        assertTrue(failed.isReleased());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(address("live/demo/demo123/101.ts"), epg.playerController.mediaPlayer.getMedia().getUri().toString());
    }

    @Test
    public void catchUpRetryOutlivesASwipeAndLeavingTheScreenEndsIt() {
        // Stream id 999 replaces the intent's stream so the catch-up open fails; start keeps the
        // controller so the test can stop the screen later.
        ActivityController<NSTVLCPlayerArchiveActivity> screen = start(NSTVLCPlayerArchiveActivity.class,
                CatchUpRecordingTest.catchUp().putExtra("OPENED_STREAM_ID", 999));
        NSTVLCPlayerArchiveActivity archive = screen.get();
        waitOpenChecks();
        MediaPlayer failed = mp(archive);
        int width = archive.getResources().getDisplayMetrics().widthPixels;
        swipe(archive.findViewById(R.id.app_video_box), width * 0.75f, 300, 200);
        idleFor(3000);
        assertEquals(archive.getString(R.string.play_back_error) + "(1/5)", ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isReleased());
        waitOpenChecks();
        // After the first retry has released the failed player, stopping the screen ends the loop,
        // so no further toast shows and LibVLC is dropped.
        screen.pause().stop();
        idleFor(3000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(archive.player.libVlc);
    }

    @Test
    public void catchUpThatEndsIsNotRetried() {
        // The default media ends within these 8 s; an ended stream does not count as a failure, so
        // there is no toast, the player instance is kept and the play button is shown.
        NSTVLCPlayerArchiveActivity archive = catchUp();
        MediaPlayer player = mp(archive);
        idleFor(8000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(player == mp(archive) && !player.isPlaying());
        assertTrue(shown(archive, R.id.exo_play) && !shown(archive, R.id.exo_pause));
    }

    @Test
    public void savedFitScreenIsAppliedWhenTheVideoPlays() {
        // Index 2 is saved before any screen starts; the live EPG screen and the catch-up screen
        // both label it "Fit Screen" and give the player an aspect-ratio string once the video
        // plays.
        context.getSharedPreferences("loginPrefs", 0).edit().putInt("aspect_ratio", 2).apply();
        seedChannelsAndMovies();
        NSTVLCPlayerEPGActivity epg = launch(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 1));
        waitOpenChecks();
        assertEquals("Fit Screen", text(epg, R.id.app_aspect_ratio_text));
        assertNotNull(epg.playerController.mediaPlayer.getAspectRatio());
        NSTVLCPlayerArchiveActivity archive = catchUp();
        assertEquals("Fit Screen", text(archive, R.id.app_aspect_ratio_text));
        assertNotNull(mp(archive).getAspectRatio());
    }

    @Test
    public void catchUpResumedWhileTheServerIsDownKeepsItsPosition() throws Exception {
        ActivityController<NSTVLCPlayerArchiveActivity> screen = start(NSTVLCPlayerArchiveActivity.class, CatchUpRecordingTest.catchUp());
        NSTVLCPlayerArchiveActivity archive = screen.get();
        String address = address("timeshift/demo/demo123/2/" + CatchUpRecordingTest.START + "/101.ts");
        waitPlaying(archive, address);
        // 3 s of playback makes the time positive, so the final check can tell a kept position
        // from a restart at 0.
        idleFor(3000);
        long played = mp(archive).getTime();
        screen.pause().stop();
        // Restarting on the same port keeps the saved serverPort and the expected address valid.
        int port = server.getPort();
        server.stop();
        // Resuming while the server is down makes the open fail; 3 s after the server returns, the
        // retry plays from at least the saved time.
        screen.restart().resume();
        waitOpenChecks();
        server = IptvServer.start(port, new File("stubs/iptvserver/data"));
        idleFor(3000);
        waitPlaying(archive, address);
        idleFor(1000);
        assertTrue(played > 0 && mp(archive).getTime() >= played);
    }

    private NSTVLCPlayerRecordingActivity recording(File file) {
        return launch(NSTVLCPlayerRecordingActivity.class, new Intent()
                .putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", file.getAbsolutePath()));
    }

    @Test
    public void aVideoThatPlaysToItsEndStopsThereWithoutRetries() throws Exception {
        // Both screens run side by side, and 10 s is past the end of both media; neither may retry
        // or swap its player.
        File file = recording("a.ts", 32000);
        NSTVLCPlayerRecordingActivity rec = recording(file);
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4")));
        NSTVLCPlayerSeriesActivity series = series("301");
        waitPlaying(rec, "file://" + file.getAbsolutePath());
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        MediaPlayer recPlayer = mp(rec), seriesPlayer = mp(series);
        idleFor(10000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(mp(rec) == recPlayer && mp(series) == seriesPlayer);
        assertFalse(recPlayer.isPlaying() || seriesPlayer.isPlaying());
    }

    @Test
    public void aFailedStartIsRetriedAndReleasedThoughAVolumeSwipeHidesTheControlsMeanwhile() throws Exception {
        // recording("a.ts") only makes sure the recordings folder exists; "gone.ts" beside it is
        // never written, so this open fails, as does episode 999.
        NSTVLCPlayerRecordingActivity rec = recording(new File(recording("a.ts", 32000).getParent(), "gone.ts"));
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("999", "Lost", "mp4")));
        NSTVLCPlayerSeriesActivity series = series("999");
        waitOpenChecks();
        MediaPlayer recPlayer = mp(rec), seriesPlayer = mp(series);
        float x = rec.getResources().getDisplayMetrics().widthPixels * 0.75f;
        // A right-side volume swipe on each screen during the retry wait; 3 s later each screen
        // has shown one toast and released its failed player.
        swipe(rec.findViewById(R.id.app_video_box), x, 300, 200);
        swipe(series.findViewById(R.id.app_video_box), x, 300, 200);
        idleFor(3000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(recPlayer.isReleased() && seriesPlayer.isReleased());
    }

    @Test
    public void stoppingAScreenReleasesItsPlayerAndEndsItsProgressTask() throws Exception {
        File file = recording("a.ts", 32000);
        // Only the series screen is awaited; the recording screen is stopped in whatever state it
        // has reached.
        ActivityController<NSTVLCPlayerRecordingActivity> rec = start(NSTVLCPlayerRecordingActivity.class,
                new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", file.getAbsolutePath()));
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4")));
        ActivityController<NSTVLCPlayerSeriesActivity> series = start(NSTVLCPlayerSeriesActivity.class,
                new Intent().putExtra("OPENED_STREAM_ID", 301));
        waitPlaying(series.get(), address("series/demo/demo123/301.mp4"));
        MediaPlayer recPlayer = mp(rec.get()), seriesPlayer = mp(series.get());
        rec.pause().stop();
        series.pause().stop();
        // 8 s lets any pending progress update or retry fire after the stop.
        idleFor(8000);
        assertTrue(recPlayer.isReleased() && seriesPlayer.isReleased());
        // No task of either player is left on the main looper.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            Class<?> owner = m.getCallback() == null ? null : m.getCallback().getClass().getEnclosingClass();
            assertFalse(owner == VlcVideoPlayer2.class || owner == VlcVideoPlayer3.class);
        }
    }

    @Test
    public void aRetryAfterTheLengthWasLearnedSetsTheSeekBarAgain() throws Exception {
        File file = recording("a.ts", 32000);
        NSTVLCPlayerRecordingActivity rec = recording(file);
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4")));
        NSTVLCPlayerSeriesActivity series = series("301");
        waitPlaying(rec, "file://" + file.getAbsolutePath());
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        // 5 s lets both screens learn the media length and set their seek bar max.
        idleFor(5000);
        SeekBar recBar = rec.findViewById(R.id.vlcSeekbar), seriesBar = series.findViewById(R.id.vlcSeekbar);
        int recMax = recBar.getMax(), seriesMax = seriesBar.getMax();
        assertTrue(recMax > 0 && seriesMax > 0);
        // Played again after its end while the file and the server are gone: the retry plays.
        int port = server.getPort();
        server.stop();
        assertTrue(file.delete());
        key(rec, KeyEvent.KEYCODE_MEDIA_PLAY);
        key(series, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitOpenChecks();
        // Recreates the file at the same size before the retry fires.
        recording("a.ts", 32000);
        server = IptvServer.start(port, new File("stubs/iptvserver/data"));
        idleFor(3000);
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        idleFor(3000);
        // Both maxima must equal those learned before, so the retry sets the seek bar range again.
        assertTrue(recBar.getMax() == recMax && seriesBar.getMax() == seriesMax);
    }
}
