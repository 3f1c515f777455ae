package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** The jobs of the live screen, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SkyActivityTest extends PlayerTestSupport {

    private NSTVLCPlayerSkyActivity sky;

    private NSTVLCPlayerSkyActivity open() {
        seedChannelsAndMovies();
        sky = launch(NSTVLCPlayerSkyActivity.class, new Intent().putExtra("OPENED_CAT_ID", 0));
        idleFor(1000);
        return sky;
    }




    private String playing() {
        return sky.vlcPlayer.mediaPlayer.getMedia().getUri().toString();
    }

    private ListView list() {
        ListView list = (ListView) sky.findViewById(R.id.lv_ch);
        shadowOf(list).populateItems();
        return list;
    }

    private void pick(int position) {
        shadowOf(list()).performItemClick(position);
        idleFor(600);
    }

    private void assertPlays(String number, String name, String id) {
        assertEquals(number + " - " + name, title(sky));
        assertEquals(address("live/demo/demo123/" + id + ".ts"), playing());
    }

    private int shown(int id) {
        return sky.findViewById(id).getVisibility();
    }

    private void fullscreen() {
        pick(0);
        assertEquals(View.GONE, shown(R.id.ll_layout_to_hide_1));
    }

    @Test
    public void pickPlaysThenGoesFullscreenAndBackReselectsTheRow() {
        seedGuide("sports1.uk", "Match of the Day", "Highlights");
        open();
        list().setSelection(1);
        pick(1);
        assertPlays("2", "Sports One", "102");
        assertEquals("Now: Match of the Day", text(sky, R.id.tv_current_program));
        assertEquals(View.VISIBLE, shown(R.id.ll_layout_to_hide_1));
        pick(1);
        assertEquals(View.GONE, shown(R.id.ll_layout_to_hide_1));
        sky.onBackPressed();
        sky.onBackPressed();
        assertEquals(View.VISIBLE, shown(R.id.ll_layout_to_hide_1));
        assertEquals(1, list().getSelectedItemPosition());
    }

    @Test
    public void nextAndPreviousChannelInFullscreenWrapAround() {
        open();
        fullscreen();
        int[] steps = {R.id.exo_next, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, R.id.exo_prev};
        String[][] expected = {{"2", "Sports One", "102"}, {"3", "Music Mix", "103"}, {"1", "News One", "101"},
                {"3", "Music Mix", "103"}, {"2", "Sports One", "102"}, {"1", "News One", "101"}};
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == R.id.exo_next || steps[i] == R.id.exo_prev) {
                click(sky, steps[i]);
            } else {
                key(sky, steps[i]);
            }
            idleFor(1500);
            assertPlays(expected[i][0], expected[i][1], expected[i][2]);
        }
        key(sky, KeyEvent.KEYCODE_DPAD_DOWN);
        idleFor(1500);
        sky.onBackPressed();
        sky.onBackPressed();
        assertEquals(View.VISIBLE, shown(R.id.ll_layout_to_hide_1));
        assertEquals(2, list().getSelectedItemPosition());
    }

    @Test
    public void categoryBarWalksAllFavouritesUncategorisedThenCategories() {
        open();
        String[] forward = {"Favourites", "Uncategorised", "News", "Sports", "All"};
        int[] counts = {0, 1, 1, 1, 3};
        for (int i = 0; i < forward.length; i++) {
            if (i % 2 == 0) {
                click(sky, R.id.btn_category_fwd);
            } else {
                key(sky, KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            assertEquals(forward[i], text(sky, R.id.tv_categories_view));
            assertEquals(counts[i], list().getCount());
        }
        click(sky, R.id.btn_category_back);
        assertEquals("Sports", text(sky, R.id.tv_categories_view));
        key(sky, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("News", text(sky, R.id.tv_categories_view));
        assertEquals("News One", ((TextView) list().getChildAt(0).findViewById(R.id.tv_channel_name)).getText().toString());
    }

    @Test
    public void categoryBarHasNoUncategorisedWhenEveryStreamHasACategory() {
        new ChannelDatabase(context).replaceStreams("live", Arrays.asList(category("1", "News")),
                Arrays.asList(stream("1", "News One", "101", "live", "1", "news1.uk")));
        sky = launch(NSTVLCPlayerSkyActivity.class, new Intent().putExtra("OPENED_CAT_ID", 0));
        click(sky, R.id.btn_category_fwd);
        click(sky, R.id.btn_category_fwd);
        assertEquals("News", text(sky, R.id.tv_categories_view));
    }

    private void waitForCount(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getCount() == count;
            }
        });
    }

    @Test
    public void searchFieldAndToolbarSearchFilterTheList() {
        open();
        ((EditText) sky.findViewById(R.id.et_search)).setText("sport");
        waitForCount(1);
        ((EditText) sky.findViewById(R.id.et_search)).setText("nothing like it");
        waitForCount(0);
        assertEquals(View.VISIBLE, shown(R.id.tv_no_record_found));
        ((EditText) sky.findViewById(R.id.et_search)).setText("");
        waitForCount(3);
        idle();
        assertTrue(sky.optionsMenu.performIdentifierAction(R.id.action_search, 0));
        MenuItem search = sky.optionsMenu.findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("music", false);
        waitForCount(1);
        ((SearchView) search.getActionView()).setQuery("zzz", false);
        waitForCount(0);
        assertEquals(View.VISIBLE, shown(R.id.tv_no_record_found));
    }

    private void longPressAndChoose(int position, int item) {
        ListView list = list();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void longPressAddsToAndRemovesFromFavourites() {
        open();
        longPressAndChoose(1, R.id.nav_add_to_fav);
        assertEquals("Sports One added to favourites", ShadowToast.getTextOfLatestToast());
        click(sky, R.id.btn_category_fwd);
        assertEquals("Favourites", text(sky, R.id.tv_categories_view));
        assertEquals(1, list().getCount());
        assertEquals("102", ((LiveCategory) list().getItemAtPosition(0)).getStreamId());
        longPressAndChoose(0, R.id.nav_remove_from_fav);
        assertEquals("Sports One removed from favourites", ShadowToast.getTextOfLatestToast());
        click(sky, R.id.btn_category_back);
        click(sky, R.id.btn_category_fwd);
        assertEquals(0, list().getCount());
    }

    @Test
    public void channelNumberJumpPlaysThatChannelOrSaysNoneFound() {
        open();
        fullscreen();
        key(sky, KeyEvent.KEYCODE_3);
        assertEquals("3", text(sky, R.id.app_channel_jumping_text));
        idleFor(3000);
        assertPlays("3", "Music Mix", "103");
        key(sky, KeyEvent.KEYCODE_9);
        key(sky, KeyEvent.KEYCODE_7);
        idleFor(3000);
        assertEquals("No channel found", text(sky, R.id.app_channel_jumping_text));
        assertPlays("3", "Music Mix", "103");
    }

    @Test
    public void guideShowsFourSlotsAndNowNextOrNoProgramFound() {
        seedGuide("news1.uk", "Early News", "Weather", "Talk", "Film", "Late News");
        open();
        idleFor(600);
        String[] slots = {"Early News", "Weather", "Talk", "Film"};
        int[] ids = {R.id.tv_epg1_program, R.id.tv_epg2_program, R.id.tv_epg3_program, R.id.tv_epg4_program};
        for (int i = 0; i < 4; i++) {
            assertEquals(slots[i], text(sky, ids[i]));
        }
        assertEquals("Now: Early News", text(sky, R.id.tv_current_program));
        assertEquals("Next: Weather", text(sky, R.id.tv_next_program));
        int progress = ((ProgressBar) sky.findViewById(R.id.progressBar)).getProgress();
        assertTrue(String.valueOf(progress), progress >= 49 && progress <= 51);
        pick(2);
        assertEquals("Now: No Program Found", text(sky, R.id.tv_current_program));
        assertEquals("Next: No Program Found", text(sky, R.id.tv_next_program));
        assertEquals(View.GONE, shown(R.id.ll_epg1_box));
    }

    @Test
    public void clockAndDateShowNow() {
        context.getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "HH:mm").apply();
        open();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Date now = new Date();
                return text(sky, R.id.time).equals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now))
                        && text(sky, R.id.date).equals(new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(now));
            }
        });
    }

    @Test
    public void aSearchResultPlaysWithItsPlaceInTheWholeList() {
        open();
        ((EditText) sky.findViewById(R.id.et_search)).setText("music");
        waitForCount(1);
        pick(0);
        assertPlays("3", "Music Mix", "103");
        assertEquals("2", context.getSharedPreferences("currentlyPlayingVideoPosition", 0)
                .getString("currentlyPlayingVideoPosition", ""));
        pick(0);
        click(sky, R.id.exo_next);
        idleFor(1500);
        assertPlays("1", "News One", "101");
    }

    @Test
    public void aSearchResultSentToAnotherPlayerPlaysOnReturn() {
        seedChannelsAndMovies();
        ActivityController<NSTVLCPlayerSkyActivity> controller = start(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0));
        sky = controller.get();
        idleFor(1000);
        ((EditText) sky.findViewById(R.id.et_search)).setText("music");
        waitForCount(1);
        longPressAndChoose(0, R.id.nav_play_with_vlc);
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertPlays("3", "Music Mix", "103");
    }

    @Test
    public void returningToASmallerCategoryPlaysItsFirstChannel() {
        seedChannelsAndMovies();
        ActivityController<NSTVLCPlayerSkyActivity> controller = start(NSTVLCPlayerSkyActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0));
        sky = controller.get();
        idleFor(1000);
        pick(2);
        for (int i = 0; i < 3; i++) {
            click(sky, R.id.btn_category_fwd);
        }
        assertEquals("News", text(sky, R.id.tv_categories_view));
        controller.pause().stop().restart().resume();
        idleFor(1000);
        assertPlays("1", "News One", "101");
    }

    @Test
    public void playPauseWithNoChannelPlayingDoesNothing() {
        seedChannelsAndMovies();
        sky = launch(NSTVLCPlayerSkyActivity.class, new Intent().putExtra("OPENED_CAT_ID", -1));
        key(sky, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("No channel found", text(sky, R.id.app_video_status_text));
    }

    private static Set<Thread> clockThreads() {
        Set<Thread> found = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("ChannelClockTicker")) {
                    found.add(thread.getKey());
                }
            }
        }
        return found;
    }

    @Test
    public void closingTheScreenStopsItsClock() {
        Set<Thread> before = clockThreads();
        ActivityController<NSTVLCPlayerSkyActivity> controller = start(NSTVLCPlayerSkyActivity.class, new Intent());
        final Set<Thread> mine = clockThreads();
        mine.removeAll(before);
        assertEquals(1, mine.size());
        controller.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mine.iterator().next().isAlive();
            }
        });
    }
}
