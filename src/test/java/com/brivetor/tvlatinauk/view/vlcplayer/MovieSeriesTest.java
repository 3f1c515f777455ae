package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.SeriesRepository;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.pojo.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The jobs of the movie and series screens. */
@RunWith(RobolectricTestRunner.class)
public class MovieSeriesTest extends PlayerJobSupport {

    @Test
    public void movieNextAndPreviousWrapAround() {
        seedChannelsAndMovies();
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 3));
        waitPlaying(vod, address("movie/demo/demo123/203.mp4"));
        click(vod, R.id.exo_next);
        assertEquals("1 - Desert Run", title(vod));
        idleFor(1500);
        waitPlaying(vod, address("movie/demo/demo123/201.mp4"));
        key(vod, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("3 - Laugh Lines", title(vod));
        idleFor(1500);
        waitPlaying(vod, address("movie/demo/demo123/203.mp4"));
    }

    @Test
    public void movieSeeksTenSecondsAPressWithOverlay() throws Exception {
        serveLongMedia();
        seedChannelsAndMovies();
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 1));
        waitPlaying(vod, address("movie/demo/demo123/201.mp4"));
        idleFor(2000); // the stand-in holds the time at 0 while it buffers (--network-caching)
        click(vod, R.id.exo_ffwd);
        click(vod, R.id.exo_ffwd);
        assertEquals("+20s", text(vod, R.id.tv_seek_overlay));
        assertTrue(shown(vod, R.id.ll_seek_overlay));
        idleFor(1000);
        assertEquals(21000, mp(vod).getTime(), 200);
        idleFor(3000);
        assertFalse(shown(vod, R.id.ll_seek_overlay));
        click(vod, R.id.exo_rew);
        assertEquals("-10s", text(vod, R.id.tv_seek_overlay));
        idleFor(1000);
        assertEquals(15000, mp(vod).getTime(), 200);
    }

    @Test
    public void movieSeekBarDragSeeks() throws Exception {
        serveLongMedia();
        seedChannelsAndMovies();
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 1));
        waitPlaying(vod, address("movie/demo/demo123/201.mp4"));
        idleFor(3000);
        SeekBar bar = vod.findViewById(R.id.vlcSeekbar);
        assertEquals(120, bar.getMax(), 1);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getMax() * 3 / 4, true);
        assertEquals(90000, mp(vod).getTime(), 1000);
    }

    @Test
    public void moviePositionIsSavedOnStopAndRestoredOnReturn() throws Exception {
        serveLongMedia();
        seedChannelsAndMovies();
        ActivityController<NSTVLCPlayerVODActivity> screen = start(NSTVLCPlayerVODActivity.class,
                new Intent().putExtra("VIDEO_NUM", 2));
        NSTVLCPlayerVODActivity vod = screen.get();
        waitPlaying(vod, address("movie/demo/demo123/202.mkv"));
        idleFor(5000);
        long played = mp(vod).getTime();
        screen.pause().stop();
        assertEquals(String.valueOf(played),
                context.getSharedPreferences("currentSeekTime", 0).getString("currentSeekTime", ""));
        screen.restart().resume();
        waitPlaying(vod, address("movie/demo/demo123/202.mkv"));
        idleFor(1000);
        assertTrue(mp(vod).getTime() >= played);
    }

    @Test
    public void seriesNextAndPreviousEpisodeWrapAround() {
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4"),
                new Episode("302", "Low Tide", "mkv")));
        NSTVLCPlayerSeriesActivity series = launch(NSTVLCPlayerSeriesActivity.class,
                new Intent().putExtra("OPENED_STREAM_ID", 302));
        waitPlaying(series, address("series/demo/demo123/302.mkv"));
        click(series, R.id.exo_next);
        assertEquals("301 - Arrival", title(series));
        idleFor(1500);
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        key(series, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("302 - Low Tide", title(series));
        idleFor(1500);
        waitPlaying(series, address("series/demo/demo123/302.mkv"));
    }

    @Test
    public void movieAndEpisodeSeekAgainWithinThreeSeconds() throws Exception {
        serveLongMedia();
        seedChannelsAndMovies();
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 1));
        waitPlaying(vod, address("movie/demo/demo123/201.mp4"));
        idleFor(2000);
        assertTwoSeekStepsAcrossOverlayWait(vod, R.id.exo_ffwd, 10000);
        assertTwoSeekStepsAcrossOverlayWait(vod, R.id.exo_rew, -10000);
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4")));
        NSTVLCPlayerSeriesActivity series = launch(NSTVLCPlayerSeriesActivity.class,
                new Intent().putExtra("OPENED_STREAM_ID", 301));
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
        idleFor(2000);
        assertTwoSeekStepsAcrossOverlayWait(series, R.id.exo_ffwd, 10000);
        assertTwoSeekStepsAcrossOverlayWait(series, R.id.exo_rew, -10000);
    }

    @Test
    public void episodeLeftBeforeTheSwitchStaysStoppedUntilResumed() {
        SeriesRepository.getInstance().setEpisodes(Arrays.asList(new Episode("301", "Arrival", "mp4"),
                new Episode("302", "Low Tide", "mkv")));
        ActivityController<NSTVLCPlayerSeriesActivity> screen = start(NSTVLCPlayerSeriesActivity.class,
                new Intent().putExtra("OPENED_STREAM_ID", 302));
        NSTVLCPlayerSeriesActivity series = screen.get();
        waitPlaying(series, address("series/demo/demo123/302.mkv"));
        click(series, R.id.exo_next);
        screen.pause().stop();
        idleFor(1500);
        waitOpenChecks();
        assertFalse(mp(series).isPlaying());
        screen.restart().resume();
        waitPlaying(series, address("series/demo/demo123/301.mp4"));
    }

    @Test
    public void moviesOfALockedCategoryAreLeftOut() {
        seedChannelsAndMovies();
        new ChannelDatabase(context).getWritableDatabase()
                .execSQL("INSERT INTO category_locks (category_id, lock_status) VALUES ('11', '1')");
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 2));
        waitPlaying(vod, address("movie/demo/demo123/202.mkv"));
        click(vod, R.id.exo_next);
        assertEquals("1 - Desert Run", title(vod));
    }
}
