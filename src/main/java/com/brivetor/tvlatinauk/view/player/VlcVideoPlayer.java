/*
 * Plays a network stream through LibVLC into an activity's SurfaceView, with a second surface for
 * subtitles, and drives the on-screen overlay: play and pause buttons, seek bar, time text,
 * aspect-ratio label, and volume and brightness boxes. play() releases any earlier LibVLC
 * instance, builds a new one, attaches both surfaces, loads the URL and starts a one-second
 * progress loop that fills the seek bar and applies a saved resume position. PlayerEventListener
 * turns MediaPlayer events into onStateChanged calls, which update the overlay and, on error,
 * schedule restarts through play() that resume from a position kept in SharedPreferences. Vertical
 * swipes on the video box change the music-stream volume or the window brightness, and release()
 * stops the loop and frees the native player.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;

/**
 * Registered as an IVLCVout callback in play() and removed again in release(); its two surface
 * callbacks do nothing.
 */
public class VlcVideoPlayer implements IVLCVout.Callback {

    /**
     * Arguments of the last play() call, kept so a retry can rebuild the same request;
     * durationMinutes is a string of whole minutes that the progress loop parses.
     */
    private String mediaName;
    private int mediaIndex;
    private String mediaSuffix;
    private boolean autoStart;
    private String durationMinutes;

    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    /**
     * One listener instance is reused and set on each MediaPlayer that play() creates.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    public boolean enabled = true;
    private boolean timeVisible = false;
    private int controlsTimeoutMs = 7000;

    /**
     * Plain int state codes compared by value in onStateChanged; currentState records the last one
     * passed in.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopped = 4;
    private int stateEnded = 5;
    private int currentState = stateIdle;
    /**
     * retryAttempts counts scheduled restarts against maxRetries, and retryRunnable is kept so
     * release() can cancel a pending restart.
     */
    public int retryAttempts = 0;
    private int maxRetries = 5;
    private Runnable retryRunnable;

    /**
     * resumeSeek is true while restarting after an error: the Playing event then restores saved
     * delays instead of picking tracks, and the progress loop seeks once to the saved time.
     * resumeSeekPending makes the loop seek to the saved time on its next tick; seekApplied is
     * reset by each play().
     */
    public boolean resumeSeek = false;
    public boolean resumeSeekPending = false;
    public boolean seekApplied = false;
    /**
     * Gesture start values; -1 means not yet captured for the current touch, and onTouchEnded sets
     * them back to -1.
     */
    private float startBrightness = -1f;
    private int startVolume = -1;
    private long gestureStartTime = -1L;

    public boolean positionChanged = false;
    /**
     * Once durationApplied is true, the progress loop stops reading durationMinutes;
     * durationSeconds stays 0 until then, so the duration half of the time text reads 00:00.
     */
    public boolean durationApplied = false;
    private int durationSeconds = 0;
    /**
     * Index into the cases of setAspectRatio, 0 to 5; the default 3 is 16:9, and loadMedia
     * replaces it with the stored preference.
     */
    private int aspectMode = 3;

    private View videoBox;
    private SurfaceView videoSurface;
    public IVLCVout vlcVout;
    private SurfaceView subtitleView;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder subtitleHolder;
    private Activity activity;
    /**
     * uiHandler carries the auto-hide posts of showControls, aspectHandler hides the aspect label,
     * and progressHandler runs the one-second progress loop.
     */
    private Handler uiHandler;
    private Handler aspectHandler;
    private Runnable progressRunnable;
    private Runnable hideRunnable;
    private Handler progressHandler;
    private Handler hideHandler;
    private SharedPreferences subtitlePrefs;
    public SeekBar seekBar;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences audioPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor seekEditor;
    private TextView timeText;
    private int maxVolume;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    /**
     * One shared ViewChain: each find() replaces its target view, so every chain must start with
     * find().
     */
    private ViewChain views;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private int screenWidth;

    /**
     * Runs on the main looper. Message 4 hides the volume, brightness and fast-forward boxes after
     * a touch ends; this handler also carries the delayed retry runnable.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControlsIfShown(false);
                    break;
                case 4:
                    views.find(R.id.app_video_volume_box).hide();
                    views.find(R.id.app_video_brightness_box).hide();
                    views.find(R.id.app_video_fastForward_box).hide();
            }
        }
    };
    /**
     * Static, so the track lists are shared by every instance; they are filled after the
     * first-start auto-selection in the Playing event.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    /**
     * Maps MediaPlayer events onto the int states; as an inner class it reads and writes the outer
     * player's fields directly.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {

        private WeakReference<VlcVideoPlayer> owner;

        PlayerEventListener(VlcVideoPlayer owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(VLCEvent vLCEvent) {
            MediaPlayer.Event event = (MediaPlayer.Event) vLCEvent;
            VlcVideoPlayer player = owner.get();

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);
                    // Fill and Fit Screen need the video track, which exists once it plays.
                    setAspectRatio(aspectMode, false);

                    mediaPlayer.getTime();
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);


                    // First start: picks the first audio track whose id is not -1 and stores its
                    // id as a string. The code uses id -1 to switch subtitles off.
                    if (!resumeSeek) {
                        // Select the first available audio and subtitle tracks
                        MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subs = mediaPlayer.getSpuTracks();

                        if (tracks != null) {
                            for (MediaPlayer.TrackDescription track : tracks) {
                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);

                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (subs != null) {
                            // The "subtitle_active" flag counts as true when it was never stored,
                            // so subtitles are on by default.
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription sub : subs) {
                                    if (sub.id != -1) {
                                        mediaPlayer.setSpuTrack(sub.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(sub.id));
                                        subtitleEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                // Subtitles switched off: track -1 is selected and -1 is stored as
                                // the current subtitle track.
                                mediaPlayer.setSpuTrack(-1);

                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();

                            }

                        }

                        // Read again after selection so other code sees the lists of the player
                        // now playing.
                        audioTracks = mediaPlayer.getAudioTracks();
                        spuTracks = mediaPlayer.getSpuTracks();
                    }

                    else  {
                        // On a restart the stored audio and subtitle delays are applied again;
                        // they are parsed with Long.parseLong, so a stored value that is not a
                        // number throws NumberFormatException, which nothing here catches.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subDelay));
                    }

                    break;


                case MediaPlayer.Event.EndReached:

                    long position = mediaPlayer.getTime();
                    // The end is no error: the statePaused branch shows the play button and the
                    // controls, so the programme can be played again.
                    onStateChanged(statePaused);
                    break;

                // Goes to the retry path in onStateChanged.
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;
                // Each TimeChanged event is passed on as stateEnded, so while time advances
                // retryAttempts is reset to 0 and the pause button stays shown.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateEnded);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only records that the position moved; the shown code does not read the flag.
                    positionChanged = true;
                    break;

            }

        }
    }

    /**
     * The handlers are created with new Handler(), which binds them to the calling thread's
     * looper, so the player has to be built on a thread that has one, such as the UI thread.
     */
    public VlcVideoPlayer(Activity activity, SurfaceView surface, SurfaceHolder holder,
                          TextView time, SeekBar seekBar, SurfaceView subtitleSurface) {

        videoSurface = surface;
        surfaceHolder = holder;
        timeText = time;
        this.seekBar = seekBar;
        this.activity = activity;
        subtitleView = subtitleSurface;
        uiHandler = new Handler();
        aspectHandler = new Handler();
        views = new ViewChain(activity);
    }

    /**
     * Fluent helper over one current view. Each method does nothing when find() found no view, so
     * a missing id never throws here.
     */
    class ViewChain {
        final private Activity activity;
        private View view;

        public ViewChain(Activity activity) {
            this.activity = activity;
        }

        public ViewChain show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        /**
         * Looks the id up again on each call; nothing is cached between chains.
         */
        public ViewChain find(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewChain setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewChain requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewChain setImageResource(int resid) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resid);
            }
            return this;
        }

        /**
         * hide() uses GONE, which frees the layout space, while makeInvisible() keeps the space
         * and only stops drawing.
         */
        public ViewChain hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewChain setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewChain makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }

    }

    /**
     * Added to the subtitle surface's holder in play(). On size changes it passes the new size to
     * the VLC output, but only once a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
                                   int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }



        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> " + "surfaceCreated");
        }



        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> " + "surfaceDestroyed");
        }


    };

    /**
     * Order matters: release() frees any previous LibVLC first, then a new LibVLC and MediaPlayer
     * are built, the surfaces are attached and the media is loaded. A setup failure shows a toast,
     * but the progress loop and the seek listener are still installed.
     */
    public void play(String urlStr, int id, String format, boolean autoStart, String duration) {
        release();
        seekApplied = false;
        views.find(R.id.sfView).show();

        try {
            mediaIndex = id;
            mediaSuffix = format;
            mediaName = urlStr;
            this.autoStart = autoStart;
            this.durationMinutes = duration;

            // Create a new media player
            ArrayList<String> options = new ArrayList<>();
            // libVLC options: RTSP over TCP, HTTP reconnection, and a 2000 ms network cache.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");


            libVlc = new LibVLC(activity, options);
            // The screen stays on for as long as the surface is shown.
            surfaceHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            // subtitles surface
            subtitleHolder = subtitleView.getHolder();
            // The subtitle surface is placed above the video surface; the later TRANSLUCENT call
            // sets the format that takes effect.
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);

            subtitleHolder.addCallback(surfaceCallback);
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Uses the surface's current size, which is 0 if it has not been laid out yet;
            // surfaceChanged on the subtitle holder sends later sizes.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + dm.widthPixels + " swidthH: " + dm.heightPixels);


            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(VlcVideoPlayer.this);

            // The views and the callback have to be set before attachViews() starts rendering.
            vlcVout.attachViews();


            // onScroll uses this width to split the screen into a brightness half and a volume
            // half.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Upper bound that adjustVolume scales swipes against and clamps to.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();

            // An empty URL leaves the player built but with nothing loaded or played.
            if (!urlStr.equals("")) {
                loadMedia(urlStr, id, format);

                // The seek bar has no range until the progress loop learns the duration.
                seekBar.setMax(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // Resume after a restart: runs only while the new player still reports time 0,
                    // and seekApplied stops it from running twice.
                    if (!seekApplied && mediaPlayer.getTime() == 0) {
                        if (resumeSeek) {

                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String seekTime = seekPrefs.getString("currentSeekTime", "0");

                            if (!seekTime.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(seekTime));
                            }
                            seekApplied = true;
                        }
                    }

                    // Example: durationMinutes "45" gives 2700 seconds, so the seek bar max
                    // becomes 2700 and its units are seconds. "" and "0" are skipped and checked
                    // again on the next tick.
                    if (!durationApplied) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        if (!durationMinutes.equals("") && !durationMinutes.equals("0")) {
                            durationSeconds = Integer.parseInt(durationMinutes) * 60;
                            if (durationSeconds != 0) {
                                seekBar.setMax(durationSeconds);
                            }
                            durationApplied = true;
                        }
                    }

                    // Set from outside; it seeks once to the saved time and clears itself.
                    if (resumeSeekPending) {

                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String seekTime = seekPrefs.getString("currentSeekTime", "0");

                        if (!seekTime.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(seekTime));
                        }
                        resumeSeekPending = false;
                    }



                    // Example: position 125400 ms and durationSeconds 2700 give "02:05 / 45:00",
                    // and the seek bar progress becomes 125 seconds.
                    long position = mediaPlayer.getTime();
                    long durationMs = durationSeconds * 1000;

                    int positionInMinutes = (int) (position / 60000);
                    int positionInSeconds = (int) ((position / 1000) % 60);
                    int durationInMinutes = (int) (durationMs / 60000);
                    int durationInSeconds = (int) ((durationMs / 1000) % 60);
                    String timeString = String.format("%02d:%02d / %02d:%02d", positionInMinutes, positionInSeconds, durationInMinutes, durationInSeconds);

                    int totalProgressInSeconds = positionInMinutes * 60 + positionInSeconds;



                    seekBar.setProgress(totalProgressInSeconds);

                    timeText.setText(timeString);

                }
                // The loop reposts itself every second whether or not the player is playing, so
                // the clock keeps checking across pauses, until release() ends it.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // Runs once straight away; after that, each run reposts itself.
        progressRunnable.run();

        // A user drag seeks by fraction of the bar. Example: progress 1350 of max 2700 sets
        // position 0.5. Progress 0 and changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress != 0 && fromUser) {
                    mediaPlayer.setPosition((float) progress / VlcVideoPlayer.this.seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Not used
            }
        });


        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        hideHandler.postDelayed(hideRunnable, 3000);
    }

    // Updates the overlay for a new playback state; errors are retried a limited number of times

    private void onStateChanged(int state) {
        currentState = state;

        if (state == stateError) {
            // Copied into locals so the delayed retry replays exactly the request that failed.
            String initialMediaName = this.mediaName;
            int index = this.mediaIndex;
            String mediaFormat = this.mediaSuffix;
            boolean initialAutoStart = this.autoStart;

            // With maxRetries 5 there are at most five restarts. retryAttempts goes back to 0 only
            // in the statePlaying and stateEnded branches.
            boolean reconnect = retryAttempts < maxRetries;

            if (reconnect) {
                // Set before the restart, so the new player resumes rather than picking tracks
                // again.
                resumeSeek = true;
                // Each retry runs 3 s later on overlayHandler, so hiding the controls does not
                // remove it; release() does.
                retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The counter goes up when the retry runs, not when it is scheduled, so
                        // the toast shows the attempt number, for example (1/5).
                        retryAttempts++;
                        resetOverlays();

                        long position = mediaPlayer.getTime();

                        // Saves the position reached so the new player can resume there. It is
                        // stored as a string of milliseconds under "currentSeekTime". A player
                        // that never played reports 0, and the position saved before is kept.
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekEditor = seekPrefs.edit();
                        if (position > 0) {
                            seekEditor.putString("currentSeekTime", String.valueOf(position));
                        }
                        seekEditor.apply();
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryAttempts + "/" + maxRetries + ")");
                        // play() releases the current LibVLC through release() and builds a
                        // new one. resumeSeek is already true here, so the next Playing event
                        // skips track auto-selection and the progress loop applies the saved
                        // position.
                        play(initialMediaName, index, mediaFormat, initialAutoStart, durationMinutes);

                    }
                };
                overlayHandler.postDelayed(retryRunnable, 3000);
            } else {
                resetOverlays();
                showStatus(activity.getResources().getString(R.string.small_problem));
                release();
                resumeSeek = false;
            }
            // The error path returns early, so none of the overlay changes below run for it.
            return;
        } else if (state == stateLoading) {
            // The spinner stays until a Playing or Ended state hides it or resetOverlays() runs.
            views.find(R.id.app_video_loading).show();
        } else if (state == statePlaying) {
            retryAttempts = 0;
            views.find(R.id.exo_play).hide();
            views.find(R.id.exo_pause).show();

            // With autoStart set, focus moves to the pause button so it can be pressed at once.
            if (this.autoStart) {
                views.find(R.id.exo_pause).requestFocus();
            }
            views.find(R.id.app_video_loading).hide();
        } else if (state == stateEnded) {
            retryAttempts = 0;
            views.find(R.id.exo_play).hide();
            views.find(R.id.exo_pause).show();
            views.find(R.id.app_video_loading).hide();
        } else if (state == statePaused) {

            views.find(R.id.exo_play).show();
            views.find(R.id.exo_pause).hide();
            if (this.autoStart) {
                views.find(R.id.exo_play).requestFocus();
            }
            // The controls stay up for controlsTimeoutMs, 7000 ms, unless they are hidden sooner.
            showControls(controlsTimeoutMs);

        }
    }


    /**
     * Hides the video container and shows the status text; the next play() shows the container
     * again.
     */
    private void showStatus(String text) {
        views.find(R.id.sfView).hide();
        views.find(R.id.app_video_status).show();
        views.find(R.id.app_video_status_text).setText(text);
    }

    /**
     * Clears the spinner, the status text, the time views and the controls before a restart.
     */
    private void resetOverlays() {
        views.find(R.id.app_video_loading).hide();
        views.find(R.id.app_video_status).hide();
        showTimeViews(false);
        hideControlsNow();
    }

    /**
     * Only changes whether onStateChanged moves focus to the play or pause button.
     */
    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Applies immersive full-screen flags through the video surface; nothing in the player calls
     * this, so the caller decides when.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {



        videoSurface.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );

    }

    /**
     * Shows the top box, the controls and the seek-bar row, then the time views and the fullscreen
     * button, then posts an auto-hide. updatePlayPauseIcon() reads mediaPlayer, so a player must
     * exist before this runs.
     */
    public void showControls(int timeout) {

        views.find(R.id.app_video_top_box).show();
        views.find(R.id.controls).show();
        views.find(R.id.ll_seekbar_time).show();

        if (!timeVisible) {
            showTimeViews(true);
        }

        // fullscreenVisible is never set in the shown code, so it stays false and the fullscreen
        // button is shown.
        if (!fullscreenVisible) {

            views.find(R.id.app_video_fullscreen).show();
        }


        // The controls hide themselves the given timeout after being shown, unless a newer call
        // to hideControlsNow() clears this first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, timeout);

        updatePlayPauseIcon();
    }

    /**
     * Applies one of six display modes to the player and sets the label text. With toastDisplay
     * set, the label box is shown for 3 s. Modes 1 and 2 return early when there is no video track
     * yet, and then neither the label nor the box changes.
     */
    public void setAspectRatio(int ratio, boolean toastDisplay) {
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectView = activity.findViewById(R.id.ll_aspect_ratio);
        final TextView ratiotextView = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (ratio) {
            case 0: // Original
                ratiotextView.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                // A scale of 0 lets libVLC fit the video to the window by itself.
                mediaPlayer.setScale(0);
                break;
            case 1: { // Fill
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null) {
                    // Video rotated by 90 degrees is sized with its width and height swapped.
                    boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth = videoTrack.width;
                    int videoHeight = videoTrack.height;
                    int videoVisibleWidth;
                    int videoVisibleHeight;
                    if (videoSwapped) {
                        videoVisibleWidth = videoHeight;
                        videoVisibleHeight = videoWidth;
                    } else {
                        videoVisibleWidth = videoWidth;
                        videoVisibleHeight = videoHeight;
                    }

                    /* Ajustar relacion de aspecto si los pixeles no son cuadrados */
                    if (videoTrack.sarNum != videoTrack.sarDen)
                        videoVisibleWidth = videoVisibleWidth * videoTrack.sarNum / videoTrack.sarDen;
                    float scale;

                    // Example: a 720x576 track with pixel ratio 16:15 becomes 768 visible pixels
                    // wide. On a 1920x1080 window the window ratio 1.78 is at least the video
                    // ratio 1.33, so scale = 1920/768 = 2.5: the width fills the window and the
                    // height, 1440, overflows and is cropped.
                    if ((float) screenWidth / screenHeight >= (float) videoVisibleWidth / videoVisibleHeight)
                        scale = (float) screenWidth / videoVisibleWidth;
                    else
                        scale = (float) screenHeight / videoVisibleHeight;
                    ratiotextView.setText("Fill");


                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);


                    break;
                }
                // No video track yet: the method leaves without a label or toast, and the Playing
                // event calls it again.
                return;
            }
            case 2: { // Fit Screen
                Media.VideoTrack videoTrackDes = mediaPlayer.getCurrentVideoTrack();
                if (videoTrackDes != null) {
                    boolean videoSwapped = videoTrackDes.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrackDes.orientation == Media.VideoTrack.Orientation.RightTop;

                    ratiotextView.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forces the window's own ratio, for example "1920:1080", or the swapped one
                    // for rotated video, so the picture is stretched to cover the whole window.
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + screenWidth + ":" + screenHeight : "" + screenHeight + ":" + screenWidth);
                    break;
                }
                return;
            }
            case 3: // 16:9
                mediaPlayer.setAspectRatio("16:9");
                ratiotextView.setText("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4: // 4:3
                mediaPlayer.setAspectRatio("4:3");
                ratiotextView.setText("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5: // Centre
                ratiotextView.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 shows the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break;
        }

        if (toastDisplay) {

            aspectView.setVisibility(View.VISIBLE);
            // Dropping the pending hide means repeated toggles keep the label up for 3 s after the
            // last one.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectView.setVisibility(View.GONE);
                }
            }, 3000);
        }


    }

    /**
     * Shows whichever button matches the player's state and gives it focus; mediaPlayer must not
     * be null here.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            views.find(R.id.exo_play).hide();
            views.find(R.id.exo_pause).show();
            views.find(R.id.exo_pause).requestFocus();
        } else {
            views.find(R.id.exo_pause).hide();
            views.find(R.id.exo_play).show();
            views.find(R.id.exo_play).requestFocus();
        }
    }

    public void setTitle(CharSequence title) {
        views.find(R.id.app_video_title).setText(title);
    }

    /**
     * The gesture detector sees each event first; when it does not consume the event, ACTION_UP
     * ends the gesture. ACTION_MASK strips the pointer index, so a lifted finger is recognised on
     * multi-touch events too.
     */
    private void setupTouchListener() {
        // Set up touch listener for gesture detection
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;

                    // handling ACTION_UP
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onTouchEnded();
                            break;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    // Resets the gesture start values and hides the volume/brightness boxes shortly after
    private void onTouchEnded() {
        startVolume = -1;
        startBrightness = -1f;
        if (gestureStartTime >= 0) {
        }
        // Removing the earlier message first leaves a single hide, 500 ms after the latest lift.
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * deltaY is the fraction of the surface height the finger moved up from the touch start.
     * Example: maxVolume 15, start volume 7, a swipe up of 0.4 gives 6 + 7 = 13, shown as 86%. The
     * result is clamped to 0..maxVolume.
     */
    private void adjustVolume(float deltaY) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
        }

        // Forced, so the controls are hidden whatever the visibility flag says.
        hideControlsIfShown(true);
        int newVolume = (int) (deltaY * maxVolume) + startVolume;
        if (newVolume > maxVolume) newVolume = maxVolume;
        else if (newVolume < 0) newVolume = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

        int volumeStatusPercentage = (int) ((newVolume * 1.0 / maxVolume) * 100);
        String volumeText = volumeStatusPercentage + "%";

        // A result of 0% shows "off" with the muted icon.
        if (volumeStatusPercentage == 0) {
            volumeText = "off";
            views.find(R.id.app_video_volume_icon).setImageResource(R.drawable.ic_volume_off_white_36dp);
        } else {
            views.find(R.id.app_video_volume_icon).setImageResource(R.drawable.ic_volume_up_white_36dp);
        }

        views.find(R.id.app_video_brightness_box).hide();
        views.find(R.id.app_video_volume_box).show();
        views.find(R.id.app_video_volume).setText(volumeText).show();

    }

    /**
     * A window brightness at or below 0, such as the -1 that means no override, starts from 0.5.
     * Example: start 0.5 and a swipe up of 0.3 give 0.8, shown as "80%". The result is clamped to
     * 0.01..1.0.
     */
    private void adjustBrightness(float deltaY) {
        if (startBrightness < 0) {
            startBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.00f) startBrightness = 0.50f;
            if (startBrightness < 0.01f) startBrightness = 0.01f;

        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + startBrightness + ",percent:" + deltaY);
        views.find(R.id.app_video_volume_box).hide();
        views.find(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = startBrightness + deltaY;
        if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
        views.find(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);

    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }


    /**
     * Builds the URI by joining the base, the id, a dot and the format; for example base
     * "stream/", id 42 and format "mp4" give "stream/42.mp4". setMedia keeps its own reference, so
     * the local Media is released right after.
     */
    private void loadMedia(String urlStr, int id, String format) {
        if (libVlc != null) {
            Media media;

            media = new Media(libVlc, Uri.parse(urlStr + id + "." + format));
            // Hand over the media source
            mediaPlayer.setMedia(media);
            media.release();
            prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

            // The aspect mode is applied before play(). Modes 1 and 2 need a video track and do
            // nothing at this point; the Playing event applies them.
            aspectMode = prefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectMode, false);
            // Finally, start playing
            mediaPlayer.play();

        }
    }

    public void hideControlsNow() {
        views.find(R.id.app_video_top_box).hide();
        views.find(R.id.controls).hide();
        views.find(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        // Hides the controls and drops every pending uiHandler post. That covers the auto-hide
        // from showControls().
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Switches the audio track directly; unlike the auto-selection on first play, the id is not
     * stored in preferences.
     */
    public void setAudioTrack(int trackId) {
        mediaPlayer.setAudioTrack(trackId);
    }


    /**
     * The subtitle surface is made visible before the track is selected.
     */
    public void setSubtitleTrack(int trackId) {

        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);

    }

    /**
     * The pending retry is cancelled first, so a restart cannot begin after release.
     */
    public void release() {
        overlayHandler.removeCallbacks(retryRunnable);
        if (libVlc != null) {
            // Stop, remove the callback and detach the surfaces before releasing the player and
            // LibVLC, and end the progress loop. Nulling libVlc makes later calls skip this block.
            progressHandler.removeCallbacks(progressRunnable);
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();

            libVlc.release();
            libVlc = null;
        }

    }

    /**
     * Cycles through the six modes, for example 5 goes to 6 and wraps to 0, and stores the result
     * so the next loadMedia() starts in the same mode.
     */
    public void toggleAspectRatio() {
        aspectMode++;
        prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (aspectMode == 6) {
            aspectMode = 0;
        }
        prefsEditor.putInt("aspect_ratio", aspectMode);
        prefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /**
     * Decides on the first scroll event of each touch what the swipe controls, and keeps that
     * choice until the next onDown.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean firstScroll;
        private boolean verticalGesture;
        private boolean volumeGesture;

        @Override
        public boolean onDown(MotionEvent e) {
            firstScroll = true;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean retval = true;

            if (e1 != null && e2 != null) {
                float dx = e1.getX() - e2.getX();
                float dy = e1.getY() - e2.getY();
                if (firstScroll) {
                    // verticalGesture is true when horizontal movement is at least as large as
                    // vertical movement; only when it is false does the scroll change volume or
                    // brightness.
                    verticalGesture = Math.abs(distanceX) >= Math.abs(distanceY);
                    // A touch that starts in the right half of the screen controls volume; the
                    // left half controls brightness.
                    volumeGesture = e1.getX() > screenWidth * 0.5f;
                    firstScroll = false;
                }
                if (!verticalGesture) {
                    // change volume / brightness
                    final float percent = dy / videoSurface.getHeight();
                    if (volumeGesture) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
                retval = super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // Boolean.parseBoolean(null) evaluates to false, so the scroll is reported as not
                // handled when either event is missing.
                retval = Boolean.parseBoolean(null);
            }

            return retval;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // When the flag is not set, a tap toggles the overlay by checking whether the top box
            // is visible.
            if (controlsVisible) {
                hideOverlay(false);
            } else {

                AppBarLayout appbar_toolbar = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout app_video_top_box = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);
                if (app_video_top_box.getVisibility() == View.VISIBLE) {


                    app_video_top_box.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    ll_seekbar_time.setVisibility(View.GONE);

                } else {
                    showControls(controlsTimeoutMs);
                }

            }
            return true;
        }

        /**
         * Same steps as hideControlsIfShown(); hideControlsNow() clears controlsVisible at the
         * end.
         */
        public void hideOverlay(boolean force) {

            if (force || controlsVisible) {
                showTimeViews(false);
                views.find(R.id.app_video_top_box).hide();
                views.find(R.id.controls).hide();
                views.find(R.id.app_video_fullscreen).makeInvisible();
                views.find(R.id.ll_seekbar_time).hide();


                hideControlsNow();
            }
        }
    }

    private boolean fullscreenVisible;
    private boolean controlsVisible;

    /**
     * The parameter shadows the timeVisible field, so only the current-time, end-time and seek-bar
     * views change.
     */
    public void showTimeViews(boolean timeVisible) {
        views.find(R.id.app_video_currentTime).setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        views.find(R.id.app_video_endTime).setVisibility(timeVisible ? View.VISIBLE : View.GONE);
        views.find(R.id.app_video_seekBar).setVisibility(timeVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * Forced by the volume gesture; otherwise it acts only when controlsVisible is set, as when
     * message 2 on overlayHandler calls it with false.
     */
    public void hideControlsIfShown(boolean force) {

        if (force || controlsVisible) {
            showTimeViews(false);
            views.find(R.id.app_video_top_box).hide();
            views.find(R.id.controls).hide();
            views.find(R.id.app_video_fullscreen).makeInvisible();
            views.find(R.id.ll_seekbar_time).hide();

            controlsVisible = false;
            hideControlsNow();
        }
    }

}
