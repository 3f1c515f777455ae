/*
 * Gathers the app's static helpers around one login saved in the loginPrefs preferences, whose
 * server, port, user name and password build every request and stream address. The two loaders run
 * on a background thread. They fetch from the provider, parse the JSON or XMLTV answer and hand it
 * to ChannelDatabase, then post back to the main thread to toast and recreate the calling screen
 * so it rereads the database. Recording copies a stream to a file on its own thread and is stopped
 * through one shared volatile flag that the recording dialog sets. Logout clears what a load wrote
 * and opens the login screen.
 */
package com.brivetor.tvlatinauk.miscelleneious.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Xml;
import android.widget.Toast;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's helper: toasts, stream addresses, guide times, clock texts, recordings and the jobs of
 * the live screen's menus that talk to the provider's server.
 */
public class ToastHelper {
    /**
     * Matches XMLTV times: fourteen digits of date and time, a space, then a numeric zone offset.
     */
    private static final String EPG_TIME_FORMAT = "yyyyMMddHHmmss Z";
    private static final String MX_PLAYER_PACKAGE = "com.mxtech.videoplayer.ad";
    private static final String VLC_PACKAGE = "org.videolan.vlc";
    private static final int TIMEOUT_MS = 10000;
    /**
     * Shared by every recording: startRecording clears it and the stop button sets it, so a stop
     * ends whichever recording is running. It is volatile so the recording thread sees the main
     * thread's write.
     */
    private static volatile boolean stopRecording;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The prefix, ending with "/", that the players append "{id}.{ext}" to. */
    public static String prepareStreamUrl(String baseUrl) {
        // Adds the slash only when it is missing, so "abc" becomes "abc/" and "abc/" stays as it
        // is.
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /** An XMLTV time ("20261215073000 +0000") in epoch milliseconds, 0 if it can't be read. */
    public static long parseEpgTime(String time) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(EPG_TIME_FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            // parse throws NullPointerException on a null text, so a missing start or stop also
            // gives 0.
            return 0;
        }
    }

    public static boolean isCurrentProgram(long start, long end, Context context) {
        long now = System.currentTimeMillis();
        // Start is inclusive and end exclusive, so at the exact end instant the programme is no
        // longer current.
        return start <= now && now < end;
    }

    /** The percent of the programme still to come. */
    public static int getRemainingPercentage(long start, long end, Context context) {
        // An empty or reversed span gives 0 and avoids a division by zero.
        if (end <= start) {
            return 0;
        }
        // The remaining time is clamped to the span. With start 1000, end 5000 and now 2000, left
        // is min(4000, 3000) = 3000 and the result is 75. Before the start it stays 4000 (100),
        // and after the end it drops to 0.
        long left = Math.max(0, Math.min(end - start, end - System.currentTimeMillis()));
        return (int) (left * 100 / (end - start));
    }

    /** The clock in the pattern saved in the timeFormat setting. */
    public static String getCurrentTime(Context context) {
        // The pattern is read from the timeFormat preference file under a key of the same name. A
        // pattern that SimpleDateFormat rejects throws IllegalArgumentException here.
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The date of a Date.toString() text, as "Tue, 15 Dec 2026". */
    public static String getCurrentDate(String calendarToString) {
        try {
            // Parses the fixed English layout of Date.toString, so the locale must be US whatever
            // the device language is.
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(calendarToString);
            return new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(date);
        } catch (ParseException e) {
            // Text that doesn't match is returned unchanged instead of failing.
            return calendarToString;
        }
    }

    public static File getRecordingsFolder() {
        // A folder named Recordings at the root of external storage, shared by startRecording and
        // listRecordingFiles.
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    /** The recorded files, by name; null when there is no recordings folder. */
    public static File[] listRecordingFiles() {
        // listFiles gives null when the folder is missing or can't be read.
        File[] files = getRecordingsFolder().listFiles();
        if (files != null) {
            // Files compare by path name, so the list is in alphabetical order of names.
            Arrays.sort(files);
        }
        return files;
    }

    /** Opens the stream of a channel in an external player app, MX Player or VLC. */
    public static void playWithPlayer(Context context, String playerName, int streamId, String type, String unused1,
                                      String unused2, String unused3, String unused4, String unused5, String unused6,
                                      String unused7) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // The extension is the first allowed output format that loadChannelsAndVod saved for this
        // login.
        String format = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "");
        // Builds server/type/user/password/id.format; for example, type live, id 42 and format ts
        // end in "/live/…/42.ts".
        String url = serverAddress(loginPrefs) + "/" + type + "/" + loginPrefs.getString("username", "") + "/"
                + loginPrefs.getString("password", "") + "/" + streamId + "." + format;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // Any name other than the MX Player label picks VLC.
        intent.setPackage(playerName.equals(context.getString(R.string.mx_player)) ? MX_PLAYER_PACKAGE : VLC_PACKAGE);
        // Needed because the context may be an application context, which can start activities
        // only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking first avoids an ActivityNotFoundException when the chosen player is not
        // installed.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showToast(context, context.getString(R.string.player_not_installed, playerName));
        }
    }

    /** Records a channel's stream into the recordings folder, off the main thread. */
    public void startRecording(final Activity activity, String fileName, String ext, String urlPrefix, int streamId) {
        // The thread keeps the application context, so the activity is not held after it closes.
        final Context context = activity.getApplicationContext();
        // urlPrefix must already end with a slash, as prepareStreamUrl gives, since only the id
        // and extension are appended.
        final String url = urlPrefix + streamId + "." + ext;
        final File file = new File(getRecordingsFolder(), fileName + "." + ext);
        final SharedPreferences statusPrefs = context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        // Set before the thread starts. It is always cleared to "" when the thread ends, whether
        // the copy worked or not.
        statusPrefs.edit().putString("downloadStatus", "processing").apply();
        // Reset so that a stop pressed during an earlier recording does not end this one at once.
        stopRecording = false;
        showToast(activity, activity.getString(R.string.recording_started));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    // Creates the Recordings folder on first use.
                    file.getParentFile().mkdirs();
                    // open throws on an answer outside 2xx, which lands in the catch and deletes
                    // the file.
                    HttpURLConnection connection = open(url);
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // The flag is checked before each read, so a stop takes effect after at
                        // most one more 8 KB chunk, or once a blocked read returns.
                        while (!stopRecording && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        // Reached both at the end of the stream and on a stop, so a stopped
                        // recording is kept and reported as saved.
                        saved = true;
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed recording leaves no partial file behind.
                    file.delete();
                }
                statusPrefs.edit().putString("downloadStatus", "").apply();
                // Toasts must be shown on the main thread, hence the post.
                toastOnMainThread(context, context.getString(saved ? R.string.recording_saved : R.string.recording_failed));
            }
        }).start();
    }

    /** Tells that a recording is running and offers to stop it. */
    public void showRecordingInProgress(Activity activity, String fileName, String ext, String urlPrefix, int streamId) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.recording_in_progress)
                .setPositiveButton(R.string.stop_recording, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only raises the shared flag; the recording thread notices it on its next
                        // loop pass and keeps what it has written.
                        stopRecording = true;
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** Loads the live and movie categories and streams from the server into ChannelDatabase. */
    public static void loadChannelsAndVod(final Context context) {
        // Read once on the calling thread; the worker thread then uses this preferences object.
        final SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int message = R.string.channels_loaded;
                try {
                    // Every request shares this base, the player_api endpoint with the encoded
                    // login, and the later requests add an action.
                    String api = serverAddress(loginPrefs) + "/player_api.php?" + loginQuery(loginPrefs);
                    JSONObject userInfo = new JSONObject(fetch(api)).getJSONObject("user_info");
                    // An auth value other than 1, or a missing one, means the login was refused.
                    // The throw takes the failure path before anything is stored.
                    if (userInfo.optInt("auth") != 1) {
                        throw new IOException("login refused");
                    }
                    // All four lists are fetched and parsed before any write, so a network or JSON
                    // failure leaves the stored lists as they were.
                    ArrayList<Category> liveCategories = readCategories(fetch(api + "&action=get_live_categories"));
                    ArrayList<LiveCategory> liveStreams = readStreams(fetch(api + "&action=get_live_streams"));
                    ArrayList<Category> vodCategories = readCategories(fetch(api + "&action=get_vod_categories"));
                    ArrayList<LiveCategory> vodStreams = readStreams(fetch(api + "&action=get_vod_streams"));
                    ChannelDatabase database = new ChannelDatabase(context);
                    // Each type is replaced in its own transaction.
                    database.replaceStreams("live", liveCategories, liveStreams);
                    database.replaceStreams("movie", vodCategories, vodStreams);
                    JSONArray formats = userInfo.optJSONArray("allowed_output_formats");
                    // Only the first allowed format is kept. When the server lists none, the
                    // previous setting stays.
                    if (formats != null && formats.length() > 0) {
                        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit()
                                .putString("allowedFormat", formats.getString(0)).apply();
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    message = R.string.channels_load_failed;
                }
                // Always reached, with either the success message or the failure message.
                finishLoad(context, message);
            }
        }).start();
    }

    /** Loads the XMLTV guide from the server into ChannelDatabase. */
    public static void loadTvGuide(final Context context) {
        final SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int message = R.string.tv_guide_loaded;
                try {
                    // The whole guide is downloaded into memory before parsing.
                    String xml = fetch(serverAddress(loginPrefs) + "/xmltv.php?" + loginQuery(loginPrefs));
                    new ChannelDatabase(context).replaceEpg(readGuide(xml));
                } catch (Exception e) {
                    e.printStackTrace();
                    message = R.string.tv_guide_load_failed;
                }
                finishLoad(context, message);
            }
        }).start();
    }

    /** Forgets the login and what was loaded with it, and opens the login screen. */
    public static void logout(Context context) {
        // Only the four login keys are removed; other entries in loginPrefs stay.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().remove("username").remove("password")
                .remove("serverUrl").remove("serverPort").apply();
        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().clear().apply();
        // Favourites are kept in their own database and are not touched here.
        new ChannelDatabase(context).clearAll();
        Intent intent = new Intent(context, NewDashboardActivity.class);
        // Clearing the task stops Back from returning to a screen of the old login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Sends a screen resumed without a saved login back to the login screen. */
    public static void appResumed(Context context) {
        // An empty user name means there is no saved login, since logout removes it.
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").isEmpty()) {
            context.startActivity(new Intent(context, NewDashboardActivity.class));
            // Only an activity context can be finished, so the current screen closes behind the
            // login screen.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    private static void finishLoad(final Context context, final int message) {
        // Posts to the main looper because the loaders call this from their worker threads, and
        // toasts and screens can only change there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, context.getString(message));
                // Recreating makes the screen reload from the database. An activity that is
                // already finishing is left alone.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    ((Activity) context).recreate();
                }
            }
        });
    }

    private static void toastOnMainThread(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, message);
            }
        });
    }

    private static String serverAddress(SharedPreferences loginPrefs) {
        // Always plain http, with host and port exactly as saved in loginPrefs.
        return "http://" + loginPrefs.getString("serverUrl", "") + ":" + loginPrefs.getString("serverPort", "");
    }

    private static String loginQuery(SharedPreferences loginPrefs) throws IOException {
        // Encoded as UTF-8, so a name such as "a b&c" is sent as "a+b%26c" and stays one
        // parameter.
        return "username=" + URLEncoder.encode(loginPrefs.getString("username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(loginPrefs.getString("password", ""), "UTF-8");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read both give up after ten seconds with an IOException.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request, so a failure to connect throws here.
        int code = connection.getResponseCode();
        // Any status outside 200 to 299 disconnects and becomes an IOException that names the code
        // and the address.
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is decoded as UTF-8 only once it is complete, so multi-byte characters
            // split across chunks stay intact.
            return body.toString("UTF-8");
        } finally {
            // Disconnects after a success and after a read failure alike.
            connection.disconnect();
        }
    }

    private static ArrayList<Category> readCategories(String json) throws JSONException {
        // The answer must be a JSON array; anything else throws JSONException.
        JSONArray array = new JSONArray(json);
        ArrayList<Category> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            Category category = new Category();
            // optString gives "" for a missing field instead of throwing.
            category.setCategoryId(item.optString("category_id"));
            category.setCategoryName(item.optString("category_name"));
            categories.add(category);
        }
        return categories;
    }

    private static ArrayList<LiveCategory> readStreams(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<LiveCategory> streams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            LiveCategory stream = new LiveCategory();
            stream.setNum(item.optString("num"));
            stream.setName(item.optString("name"));
            stream.setStreamId(item.optString("stream_id"));
            // Movie items carry container_extension and live ones do not. This one field therefore
            // holds the file extension for movies and the stream type for channels.
            stream.setStreamType(item.has("container_extension")
                    ? item.optString("container_extension") : item.optString("stream_type"));
            // Checked first because optString would turn a JSON null into the text "null". Storing
            // "" instead lets ChannelDatabase's uncategorised filter match it.
            stream.setCategoryId(item.isNull("category_id") ? "" : item.optString("category_id"));
            stream.setEpgChannelId(item.optString("epg_channel_id"));
            stream.setStreamIcon(item.optString("stream_icon"));
            streams.add(stream);
        }
        return streams;
    }

    private static ArrayList<EpgEntry> readGuide(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ArrayList<EpgEntry> entries = new ArrayList<>();
        // The attributes of the last programme tag, held until its title is read.
        String channel = null;
        String start = null;
        String stop = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // A programme tag only records its attributes; the entry is made when its title
            // arrives.
            if ("programme".equals(parser.getName())) {
                channel = parser.getAttributeValue(null, "channel");
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
            } else if ("title".equals(parser.getName()) && channel != null) {
                // nextText reads the title's text and leaves the parser on the title's end tag.
                entries.add(new EpgEntry(channel, start, stop, parser.nextText()));
                channel = null;
            }
        }
        return entries;
    }
}
