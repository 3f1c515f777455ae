package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Sky's server jobs against the stand-in IPTV server: reloads, recording, external players. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends PlayerTestSupport {


    /** Picks a menu item of Sky's toolbar and confirms its dialog, then waits for the outcome's toast. */
    private void runMenuJob(NSTVLCPlayerSkyActivity sky, int itemId, final int outcome) {
        ShadowToast.reset();
        shadowOf(sky).clickMenuItem(itemId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String expected = context.getString(outcome);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Long-presses the first channel of Sky's list and picks an item of its menu. */
    private void pickFromChannelMenu(NSTVLCPlayerSkyActivity sky, int itemId) {
        sky.channelList.getOnItemLongClickListener().onItemLongClick(sky.channelList, sky.channelList, 0, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    @Test
    public void reloadingChannelsFillsSkysListAndTheMovieScreen() {
        NSTVLCPlayerSkyActivity sky = openSky();
        runMenuJob(sky, R.id.menu_load_channels_vod1, R.string.channels_loaded);
        final NSTVLCPlayerSkyActivity reloaded = openSky();
        assertEquals(3, reloaded.channelList.getAdapter().getCount());
        assertEquals("ts", context.getSharedPreferences("allowedFormat", 0).getString("allowedFormat", ""));
        NSTVLCPlayerVODActivity vod = launch(NSTVLCPlayerVODActivity.class, new Intent().putExtra("VIDEO_NUM", 3));
        assertEquals(3, vod.streamList.size());
        assertEquals("3 - Laugh Lines", title(vod));
    }

    @Test
    public void aWrongPasswordLeavesTheChannelsAsTheyWere() {
        seedChannelsAndMovies();
        context.getSharedPreferences("loginPrefs", 0).edit().putString("password", "wrong").apply();
        NSTVLCPlayerSkyActivity sky = openSky();
        runMenuJob(sky, R.id.menu_load_channels_vod1, R.string.channels_load_failed);
        assertEquals("Music Mix", new ChannelDatabase(context).getStreamsByCategory("-2", "live").get(0).getName());
        assertEquals(3, new ChannelDatabase(context).getStreamsByCategory("0", "movie").size());
    }

    @Test
    public void reloadingTheGuideShowsTheCurrentProgramme() {
        seedChannelsAndMovies();
        NSTVLCPlayerSkyActivity sky = openSky();
        runMenuJob(sky, R.id.menu_load_tv_guide1, R.string.tv_guide_loaded);
        final NSTVLCPlayerSkyActivity reloaded = openSky();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(reloaded, R.id.tv_current_program).contains("Morning News");
            }
        });
        assertTrue(text(reloaded, R.id.tv_next_program).contains("Business Today"));
    }

    @Test
    public void recordingLeavesAFileThatTheRecordingScreenPlays() {
        seedChannelsAndMovies();
        NSTVLCPlayerSkyActivity sky = openSky();
        shadowOf(sky.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickFromChannelMenu(sky, R.id.nav_recording);
        assertEquals("processing", context.getSharedPreferences("downloadStatus", 0).getString("downloadStatus", ""));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.recording_saved).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", context.getSharedPreferences("downloadStatus", 0).getString("downloadStatus", ""));
        File recording = ToastHelper.listRecordingFiles()[0];
        assertEquals("newsone.ts", recording.getName());
        assertEquals(new File("stubs/iptvserver/data/media/sample.ts").length(), recording.length());
        final NSTVLCPlayerRecordingActivity player = launch(NSTVLCPlayerRecordingActivity.class, new Intent()
                .putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", recording.getAbsolutePath()));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.vlcPlayer.mediaPlayer.isPlaying();
            }
        });
    }

    @Test
    public void externalPlayerGetsTheStreamAddressOrAToastThatItIsMissing() throws Exception {
        seedChannelsAndMovies();
        NSTVLCPlayerSkyActivity sky = openSky();
        pickFromChannelMenu(sky, R.id.nav_play_with_mx);
        assertEquals(context.getString(R.string.player_not_installed, context.getString(R.string.mx_player)),
                ShadowToast.getTextOfLatestToast());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName vlc = new ComponentName("org.videolan.vlc", "org.videolan.vlc.StartActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(vlc);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(vlc, filter);
        pickFromChannelMenu(sky, R.id.nav_play_with_vlc);
        Intent started = shadowOf(sky.getApplication()).getNextStartedActivity();
        assertEquals("org.videolan.vlc", started.getPackage());
        assertEquals(address("live/demo/demo123/101.ts"), started.getDataString());
    }
}
