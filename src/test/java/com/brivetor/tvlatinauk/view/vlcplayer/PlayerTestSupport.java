/*
 * Before each test, starts the IptvServer on a free port and stores the login, port and format
 * preferences that the screens read; after each test, it stops the server. It also writes
 * channels, movies and guide entries into ChannelDatabase and launches screens through
 * Robolectric. It drives the main looper either by running only the tasks already due (idle) or by
 * moving its clock (idleFor), which is how tests reach timed behaviour.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.stub.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** Starts the stand-in IPTV server, saves its login and fills the database as the app would. */
public abstract class PlayerTestSupport {
    protected IptvServer server;
    protected Context context;

    @Before
    public void startServerAndLogin() throws IOException {
        // Port 0 lets the server pick a free port, which getPort reads back.
        server = IptvServer.start(0, new File("stubs/iptvserver/data"));
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("loginPrefs", 0).edit().putString("serverUrl", "127.0.0.1")
                .putString("serverPort", String.valueOf(server.getPort())).putString("username", "demo")
                .putString("password", "demo123").apply();
        // Only "ts" is allowed, matching the .ts addresses the live and catch-up tests expect.
        context.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Reads the port at call time, so after a restart it builds addresses for the new server.
     */
    protected String address(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    /**
     * The icon is always empty, and epgId may be empty for a stream without a guide.
     */
    protected static LiveCategory stream(String num, String name, String id, String type, String categoryId, String epgId) {
        LiveCategory stream = new LiveCategory();
        stream.setNum(num);
        stream.setName(name);
        stream.setStreamId(id);
        stream.setStreamType(type);
        stream.setCategoryId(categoryId);
        stream.setEpgChannelId(epgId);
        stream.setStreamIcon("");
        return stream;
    }

    protected static Category category(String id, String name) {
        Category category = new Category();
        category.setCategoryId(id);
        category.setCategoryName(name);
        return category;
    }

    /** The stand-in server's channels and movies, as a reload would store them. */
    protected void seedChannelsAndMovies() {
        ChannelDatabase database = new ChannelDatabase(context);
        // "Music Mix" has an empty category id, so it belongs to neither category.
        database.replaceStreams("live", Arrays.asList(category("1", "News"), category("2", "Sports")), Arrays.asList(
                stream("1", "News One", "101", "live", "1", "news1.uk"),
                stream("2", "Sports One", "102", "live", "2", "sports1.uk"),
                stream("3", "Music Mix", "103", "live", "", "music.uk")));
        database.replaceStreams("movie", Arrays.asList(category("10", "Action"), category("11", "Comedy")), Arrays.asList(
                stream("1", "Desert Run", "201", "mp4", "10", ""),
                stream("2", "Night Chase", "202", "mkv", "10", ""),
                stream("3", "Laugh Lines", "203", "mp4", "11", "")));
    }

    /** A guide of consecutive hour-long programmes for a channel, the first started 30 minutes ago. */
    protected void seedGuide(String channelId, String... titles) {
        ArrayList<EpgEntry> entries = new ArrayList<>();
        // Each entry spans one hour and the next starts where it ends: with two titles, the first
        // runs from 30 minutes ago to 30 minutes ahead and the second for the hour after.
        long start = System.currentTimeMillis() - 30 * 60000L;
        for (String title : titles) {
            entries.add(new EpgEntry(channelId, xmltv(start), xmltv(start + 60 * 60000L), title));
            start += 60 * 60000L;
        }
        new ChannelDatabase(context).replaceEpg(entries);
    }

    protected static String xmltv(long millis) {
        // Formats in UTC, so the offset part is always +0000.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    protected <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setClass is needed because callers pass intents without a component; setup brings the
        // activity to resumed, and idle runs what its start posted.
        intent.setClass(context, screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** Opens the live screen on all channels, with its list shown (it comes 1 s after the start). */
    protected NSTVLCPlayerSkyActivity openSky() {
        NSTVLCPlayerSkyActivity sky = launch(NSTVLCPlayerSkyActivity.class, new Intent().putExtra("OPENED_CAT_ID", 0));
        idleFor(1000);
        return sky;
    }

    /** Runs the main looper and lets background threads (the player's open check, loads) finish. */
    protected static void waitFor(Callable<Boolean> condition) {
        // The deadline is in wall-clock time because background threads run in real time while the
        // looper's clock does not move; the 20 ms sleeps give them time between polls.
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        // Runs only the tasks already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock, running what falls due (switch delays, timers). */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A key press: down, then up. */
    protected static void key(Activity screen, int code) {
        // Calls the activity's key handlers directly, so focused views never see the key.
        screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    protected static void click(Activity activity, int id) {
        // The click runs at once; idle then handles what it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String title(Activity activity) {
        return text(activity, R.id.app_video_title);
    }
}
