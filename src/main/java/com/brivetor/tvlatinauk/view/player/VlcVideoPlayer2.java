/*
 * Wraps one libVLC media player that draws onto two surfaces, one for video and one transparent
 * surface for subtitles, and drives the on-screen controls, swipe gestures, aspect-ratio modes and
 * error retries around it. initPlayer tears down any previous session, then builds LibVLC and a
 * MediaPlayer, attaches the surfaces, wires the touch handling, starts the media through playMrl
 * and starts a progress loop that runs once per second. Player events go to PlayerEventHandler,
 * which calls updateState to switch the play and pause views, or, on error, to schedule a re-init
 * that restores the saved playback time. Most methods share the mediaPlayer and libVlc fields, the
 * retry flags and one ViewHelper cursor, so a player must exist before the control methods are
 * called, and releasePlayer ends every session.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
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
import org.videolan.libvlc.MediaPlayer.TrackDescription;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;

/**
 * Registers itself as the vout callback in initPlayer, and its two callback methods are empty.
 */
public class VlcVideoPlayer2 implements IVLCVout.Callback {


    /**
     * Static, so every instance shares these. They are filled on the first Playing event of a
     * session that is not retrying, and releasePlayer does not clear them.
     */
    public static TrackDescription[] audioTracks;
    public static TrackDescription[] subtitleTracks;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    /**
     * Created once here with this instance and handed to each new MediaPlayer in initPlayer, so
     * events from every session reach the same handler.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);
    public boolean active = true;
    /**
     * Counts consecutive retries. updateState resets it to 0 when playback reaches the playing or
     * ended state, so a stream that recovers gets the full retry budget again.
     */
    public int errorCount = 0;
    /**
     * Set to true when a retry is scheduled and set to false only when retries run out. initPlayer
     * does not reset it, so it stays true for later sessions after any error.
     */
    public boolean retrying = false;
    /**
     * Public flag. While it is set, the next progress tick seeks once to the stored
     * "currentSeekTime", unless that value is "0", and then clears the flag.
     */
    public boolean pendingSeekRestore = false;
    /**
     * Guards the one seek after a retry. The retry runnable clears it, and the progress loop sets
     * it again after seeking.
     */
    public boolean seekRestored = false;
    public boolean positionChanged = false;
    /**
     * False until the progress loop derives a nonzero duration in seconds. Once it is true, the
     * seek bar's maximum is no longer recalculated.
     */
    public boolean durationKnown = false;
    public IVLCVout vlcVout;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private int position = 0;
    private boolean timeShown = false;
    private boolean fullscreenButtonShown;
    /**
     * Time in milliseconds before the controls hide again. It is used when playback pauses and
     * when a single tap shows the controls.
     */
    private int controlsTimeoutMs = 7000;
    /**
     * These state values are compared only inside updateState. The field state holds the most
     * recent value passed to it.
     */
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_LOADING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_STOPPED = 4;
    private int STATE_ENDED = 5;
    private int state = STATE_IDLE;
    /**
     * updateState stops retrying once errorCount reaches this value, so one failing stream gets at
     * most 5 re-inits.
     */
    private int maxErrorRetries = 5;
    /**
     * The value -1 means that no baseline has been captured yet. The first swipe step reads the
     * current level, and hideOverlaysDelayed resets both values on finger lift, so each swipe
     * starts from the level current at that moment.
     */
    private float initialBrightness = -1;
    private int initialVolume = -1;
    private long seekTime = -1;
    private AudioManager audioManager;
    private int maxVolume;
    private View videoBox;
    private GestureDetector gestureDetector;
    private int screenWidth;
    /**
     * The MRL last passed to initPlayer. updateState copies it so that a retry reloads the same
     * media.
     */
    private String mediaMrl;
    private SurfaceHolder subtitleHolder;
    private boolean controlsShown;
    /**
     * In this class it only decides which of the play and pause buttons requests focus in
     * updateState. It does not pause playback.
     */
    private boolean startPaused;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    /**
     * progressHandler is created near the end of initPlayer, so it is null until the first call.
     * releasePlayer checks for that.
     */
    private Handler hideHandler;
    private Handler progressHandler;
    private SurfaceView videoView;

    private SurfaceHolder screenHolder;

    private TextView timeText;
    private SeekBar seekBar;
    private Activity activity;
    /**
     * Holds the auto-hide runnables that showControls posts. hideControlsNow removes everything
     * queued on it.
     */
    private Handler controlsHandler;
    /**
     * Used only to hide the aspect-ratio label 3000 ms after the last change.
     */
    private Handler aspectHandler;
    /**
     * One shared cursor. selectView stores the view it finds, and the calls chained after it act
     * on that view, so every chain must begin with selectView.
     */
    private ViewHelper viewHelper;
    private Runnable hideRunnable;
    private Runnable progressRunnable;
    /**
     * Holds values 0 to 5. The default 3 (16:9) is replaced in playMrl by the saved "aspect_ratio"
     * preference, and selectNextAspectRatio cycles through the values.
     */
    private int aspectRatioMode = 3;

    /**
     * Bound to the main looper, so it works from any thread. Message 2 hides the controls without
     * forcing it. Message 4 hides the volume, brightness and fast-forward boxes, and
     * hideOverlaysDelayed sends it.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewHelper.selectView(R.id.app_video_volume_box).hide();
                    viewHelper.selectView(R.id.app_video_brightness_box).hide();
                    viewHelper.selectView(R.id.app_video_fastForward_box).hide();
                    break;
            }

        }
    };

    /**
     * Registered on the subtitle surface's holder. On every size change it passes the new width
     * and height to the vout, so the video output follows the surface. The check on mediaPlayer
     * skips changes that arrive before a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };
    private SurfaceView subtitleView;

    /**
     * Only stores the views and creates handlers; no player exists until initPlayer. new Handler()
     * binds to the constructing thread's Looper, so that thread must have one, which normally
     * means the main thread.
     */
    public VlcVideoPlayer2(Activity activity, SurfaceView videoView, SurfaceHolder videoHolder, TextView currentTime, SeekBar seekBar, SurfaceView subtitleView) {
        this.videoView = videoView;
        screenHolder = videoHolder;
        timeText = currentTime;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;
        controlsHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(this.activity);
    }

    /**
     * percent is the vertical swipe distance as a fraction of the view height, measured from where
     * the gesture started, and it is added to a baseline captured on the first step. Example:
     * baseline 0.5 and percent 0.3 give 0.8, shown as "80%". Percent 0.7 gives 1.2, which is
     * clamped to 1.0.
     */
    private void adjustBrightness(float percent) {

        // A negative window brightness means the window follows the system setting. That reads as
        // 0 or below here and becomes a 0.5 baseline, while tiny positive values are raised to
        // 0.01.
        if (initialBrightness < 0) {
            initialBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (initialBrightness <= 0.00f)
                initialBrightness = 0.50f;
            else if (initialBrightness < 0.01f)
                initialBrightness = 0.01f;
        }

        Log.d(this.getClass().getSimpleName(), "brightness:" + initialBrightness + ",percent:" + percent);
        viewHelper.selectView(R.id.app_video_volume_box).hide();
        viewHelper.selectView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams wlp = activity.getWindow().getAttributes();
        wlp.screenBrightness = initialBrightness + percent;
        // The lower clamp of 0.01 keeps the window from going fully dark at the bottom of a swipe.
        if (wlp.screenBrightness > 1.0f)
            wlp.screenBrightness = 1.0f;
        else if (wlp.screenBrightness < 0.01f)
            wlp.screenBrightness = 0.01f;
        viewHelper.selectView(R.id.app_video_brightness).setText((int) (wlp.screenBrightness * 100) + "%");
        activity.getWindow().setAttributes(wlp);

    }

    /**
     * Needs the mediaPlayer built from the same libVlc in initPlayer. The saved aspect mode is
     * applied before play(), so modes 1 and 2 take effect here only if a video track is already
     * reported. Once libVlc is null, this method does nothing.
     */
    private void playMrl(String mrl) {
        if (libVlc != null) {
            Media media = new Media(libVlc, mrl);
            mediaPlayer.setMedia(media);
            media.release();
            prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectRatioMode = prefs.getInt("aspect_ratio", 3);
            applyAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Works like adjustBrightness, but on the music stream. Example: maxVolume 15, baseline 5 and
     * percent 0.4 give index 6 + 5 = 11, shown as 11 / 15 = 73%. Percent -0.5 gives -7 + 5 = -2,
     * which clamps to 0 and shows "off".
     */
    private void adjustVolume(float percent) {
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0)
                initialVolume = 0;
        }

        // Hides the player controls before the volume box appears, so the two do not overlap.
        hideControls(true);
        int index = (int) (percent * maxVolume) + initialVolume;
        if (index > maxVolume)
            index = maxVolume;
        else if (index < 0)
            index = 0;

        // Flags 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int i = (int) (index * 1.0 / maxVolume * 100);
        String s = i + "%";
        if (i == 0) {
            s = "off";
        }
        viewHelper.selectView(R.id.app_video_volume_icon).setImageResource(i == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.selectView(R.id.app_video_brightness_box).hide();
        viewHelper.selectView(R.id.app_video_volume_box).show();
        viewHelper.selectView(R.id.app_video_volume).setText(s).show();

    }

    /**
     * Hides the video surface so that the status text stands alone. initPlayer shows the surface
     * again.
     */
    private void showStatus(String status) {
        viewHelper.selectView(R.id.sfView).hide();
        viewHelper.selectView(R.id.app_video_status).show();
        viewHelper.selectView(R.id.app_video_status_text).setText(status);
    }

    private void updateState(int newState) {
        state = newState;
        // On error the player retries until errorCount reaches the limit. After that it shows a
        // status message and releases the player for good.
        if (state == STATE_ERROR) {
            // Copied now, so that the delayed retry reloads the media and pause setting that were
            // current when the error occurred.
            final String initialMrl = mediaMrl;
            final boolean initialStartPaused = startPaused;
            if (errorCount >= maxErrorRetries) {
                resetOverlays();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            } else {
                retrying = true;
                // Posted on progressHandler, which only releasePlayer clears, so showing or hiding
                // the controls within these 3000 ms does not cancel it.
                progressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Runs only while the failed player still exists, because releasePlayer
                        // removes this runnable together with the progress loop.
                        errorCount++;
                        resetOverlays();
                        // Saves the playback time before initPlayer releases this player. The
                        // progress loop seeks back to it once the new player reports time 0.
                        long seekTimeToSave = mediaPlayer.getTime();
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekEditor = seekPrefs.edit();
                        seekEditor.putString("currentSeekTime", String.valueOf(seekTimeToSave));
                        seekEditor.apply();
                        seekRestored = false;
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + errorCount + "/" + maxErrorRetries + ")");
                        initPlayer(initialMrl, initialStartPaused);

                    }
                }, 3000);
            }
        } else if (newState == STATE_LOADING) {
            viewHelper.selectView(R.id.app_video_loading).show();
        } else if (newState == STATE_PLAYING) {
            // A successful start restores the full retry budget.
            errorCount = 0;
            viewHelper.selectView(R.id.exo_play).hide();
            viewHelper.selectView(R.id.exo_pause).show();
            if (startPaused) {
                viewHelper.selectView(R.id.exo_pause).requestFocus();
            }
            viewHelper.selectView(R.id.app_video_loading).hide();
        } else if (newState == STATE_ENDED) {
            errorCount = 0;
            viewHelper.selectView(R.id.exo_play).hide();
            viewHelper.selectView(R.id.exo_pause).show();
            viewHelper.selectView(R.id.app_video_loading).hide();
        } else if (newState == STATE_PAUSED) {
            viewHelper.selectView(R.id.exo_play).show();
            viewHelper.selectView(R.id.exo_pause).hide();
            if (startPaused) {
                viewHelper.selectView(R.id.exo_play).requestFocus();
            }
            // A pause keeps the controls visible for controlsTimeoutMs, so the user can resume.
            showControls(controlsTimeoutMs);

        }
    }

    /**
     * Called from every initPlayer, and each call replaces the previous touch listener. The
     * gesture detector sees each event first, and only events it does not consume fall through to
     * the finger-lift check.
     */
    private void initTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) return false;
                if (gestureDetector.onTouchEvent(event))
                    return true;
                // The mask removes the pointer-index bits, so a lift is recognised even in a
                // multi-touch event.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        hideOverlaysDelayed();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Clears both swipe baselines so the next gesture starts from the current levels.
     */
    private void hideOverlaysDelayed() {
        initialVolume = -1;
        initialBrightness = -1;
        if (seekTime >= 0) {
        }

        // Removing the pending message first restarts the 500 ms timer, so repeated lifts hide the
        // overlays only once, 500 ms after the last lift.
        messageHandler.removeMessages(4);
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Used before each retry and when giving up. It clears the spinner, the status text, the time
     * and seek views and the controls, together with their pending auto-hide.
     */
    private void resetOverlays() {
        viewHelper.selectView(R.id.app_video_loading).hide();
        viewHelper.selectView(R.id.app_video_status).hide();
        setTimeAndSeekVisible(false);
        hideControlsNow();
    }

    /**
     * Needs a live mediaPlayer. Focus goes to whichever button is now visible, so key navigation
     * lands on it.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {

            viewHelper.selectView(R.id.exo_play).hide();
            viewHelper.selectView(R.id.exo_pause).show();
            viewHelper.selectView(R.id.exo_pause).requestFocus();
        } else {
            viewHelper.selectView(R.id.exo_pause).hide();
            viewHelper.selectView(R.id.exo_play).show();
            viewHelper.selectView(R.id.exo_play).requestFocus();

        }
    }

    /**
     * The sticky immersive flag keeps the status and navigation bars hidden. An edge swipe shows
     * them only for a moment.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);


    }

    /**
     * Each call posts a further auto-hide runnable on controlsHandler. Every one of these stays
     * queued until it fires or hideControlsNow clears the handler. The final updatePlayPauseIcon
     * call needs a created player.
     */
    public void showControls(int timeoutMs) {

            viewHelper.selectView(R.id.app_video_top_box).show();
            viewHelper.selectView(R.id.controls).show();
            viewHelper.selectView(R.id.ll_seekbar_time).show();


            if (!timeShown) {
                setTimeAndSeekVisible(true);
            }
            if (!fullscreenButtonShown) {
                viewHelper.selectView(R.id.app_video_fullscreen).show();
            }

            controlsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideControlsNow();
                }
            }, timeoutMs);

            updatePlayPauseIcon();

    }

    /**
     * Mode 0 is best fit, 1 fill, 2 fit screen, 3 is 16:9, 4 is 4:3 and 5 is centre. A scale of 0
     * lets libVLC fit the video to the window, and a null aspect ratio restores the stream's own
     * ratio. Window sizes come from the decor view, so they are 0 before layout. For modes 1 and 2
     * without a current video track, the method returns early, and the label is skipped too.
     */
    public void applyAspectRatio(int aspectRatioMode, boolean showText) {
        int videoWidth;
        int videoHeight;

        int windowWidth = activity.getWindow().getDecorView().getWidth();
        int windowHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
        if (aspectRatioMode == 0) {
            aspectText.setText("Best fit");
            mediaPlayer.setAspectRatio(null);
            mediaPlayer.setScale(0);
        }
        if (aspectRatioMode == 3) {
            aspectText.setText("16:9");
            mediaPlayer.setAspectRatio("16:9");
            mediaPlayer.setScale(0);
        }
        if (aspectRatioMode == 4) {
            aspectText.setText("4:3");
            mediaPlayer.setAspectRatio("4:3");
            mediaPlayer.setScale(0);
        }
        if (aspectRatioMode == 2) {
            Media.VideoTrack videoTrack;
            videoTrack = mediaPlayer.getCurrentVideoTrack();
            if (videoTrack == null)
                return;
            // the LeftBottom and RightTop orientations are rotated by 90 degrees
            boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                    videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
            aspectText.setText("Fit Screen");
            mediaPlayer.setScale(0);
            // Forces the video to the window's own ratio. Example: a 1920x1080 window gives
            // "1920:1080", and a video rotated by 90 degrees gives "1080:1920".
            mediaPlayer.setAspectRatio(!videoSwapped ? "" + windowWidth + ":" + windowHeight : "" + windowHeight + ":" + windowWidth);
        }
        if (aspectRatioMode == 1) {
            Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
            if (videoTrack == null)
                return;
            boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                    || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
            if (videoSwapped) {
                videoWidth = videoTrack.height;
                videoHeight = videoTrack.width;
            } else {
                videoWidth = videoTrack.width;
                videoHeight = videoTrack.height;
            }
            // Applies a non-square sample aspect ratio to the width. Example: sar 4/3 turns a
            // width of 720 into 960.
            if (videoTrack.sarNum != videoTrack.sarDen)
                videoWidth = videoTrack.sarNum * videoWidth / videoTrack.sarDen;
            float scale;
            float displayAR = (float) windowWidth / windowHeight;
            // Scales to the dimension that covers the window, so the other dimension may overflow.
            // Example: a 1920x1080 window (ratio 1.78) and a 640x480 video (ratio 1.33) give 1920
            // / 640 = 3.0, which makes the video 1440 pixels high.
            scale = displayAR >= (float) videoWidth / videoHeight ? (float) windowWidth / videoWidth : (float) windowHeight / videoHeight;
            aspectText.setText("Fill");
            mediaPlayer.setScale(scale);
            mediaPlayer.setAspectRatio(null);
        }
        if (aspectRatioMode == 5) {
            aspectText.setText("Centre");
            mediaPlayer.setAspectRatio(null);
            // A scale of 1 shows the video at its native pixel size, centred.
            mediaPlayer.setScale(1);
        }
        if (showText) {
            aspectLayout.setVisibility(View.VISIBLE);
            // Cancels the previous hide, so the label stays visible for 3000 ms after the latest
            // change.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * The Boolean is unboxed, so passing null throws a NullPointerException.
     */
    public void setStartPaused(Boolean startPaused) {
        this.startPaused = startPaused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.selectView(R.id.app_video_title).setText(title);
    }

    /**
     * Safe to call again for a new stream or a retry, because it first releases the current
     * session. Any exception while building the player is caught and shown as a toast, and the
     * progress loop and seek-bar listener are still installed afterwards.
     */
    public void initPlayer(String mrl, boolean startPaused) {

        releasePlayer();
        // Shows the video surface again after showStatus has hidden it.
        viewHelper.selectView(R.id.sfView).show();
        try {

            this.mediaMrl = mrl;
            this.startPaused = startPaused;
            // These options request RTSP over TCP, HTTP reconnection, a 2000 ms network cache and
            // verbose libVLC logging.
            final ArrayList<String> args = new ArrayList<String>();
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            args.add("-vvv");
            libVlc = new LibVLC(activity, args);

            // Keeps the screen on while the video surface is shown.
            this.screenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);

            // The subtitle surface sits above the video surface as a media overlay. The second
            // setFormat replaces the first, which leaves the surface transparent so the video
            // shows through.
            subtitleHolder = subtitleView.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
            subtitleHolder.addCallback(surfaceCallback);
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoView);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The starting window size. It is 0 by 0 if the view has not been laid out yet, and
            // surfaceCallback updates it on later size changes.
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + dm.widthPixels + " swidthH: " + dm.heightPixels);
            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            // Attached only after the video view, the subtitle view and the callback are all set.
            vlcVout.attachViews();
            // GestureHandler uses this width to split the screen into a left brightness half and a
            // right volume half.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new GestureHandler());
            initTouchListener();
            // With an empty MRL the player is built but nothing plays. A null MRL throws here and
            // ends in the catch toast.
            if (!mrl.equals("")) {
                playMrl(mrl);
                // Resets the seek bar until the progress loop can derive a duration for the new
                // media.
                seekBar.setMax(0);
                durationKnown = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }
        // releasePlayer at the start of this method removed the old loop from the previous
        // handler, so only this new loop runs.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {


                    // After a retry, the new player starts at time 0, so the loop seeks once to
                    // the time saved by the retry runnable.
                    if (!seekRestored && mediaPlayer.getTime() == 0 && retrying) {
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String currentSeekTime = seekPrefs.getString("currentSeekTime", "0");
                        mediaPlayer.setTime(Long.parseLong(currentSeekTime));
                        seekRestored = true;
                    }


                    // The total length is time divided by position, which is a fraction from 0 to
                    // 1. Example: 30000 ms at position 0.25 gives 120000 ms, so the seek bar's
                    // maximum becomes 120 seconds. A result of 0, for example when time and
                    // position are both 0, leaves the duration unknown, so the next tick tries
                    // again.
                    if (!durationKnown) {
                        // SeekBar.setMin exists only from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        int seconds = (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;
                        if (seconds != 0) {
                            seekBar.setMax(seconds);
                            durationKnown = true;
                        }
                    }



                    if (pendingSeekRestore) {
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String currentSeekTime = seekPrefs.getString("currentSeekTime", "0");
                        if (!currentSeekTime.equals("0")) {
                            mediaPlayer.setTime((Long.parseLong(currentSeekTime)));
                        }
                        pendingSeekRestore = false;
                    }
                    final long position = mediaPlayer.getTime();
                    final long mDuration = (long) (position / mediaPlayer.getPosition());

                    // The first value is whole minutes and the second is
                    // seconds within the minute. For example, 125000 ms gives 2 and 5, displayed
                    // as "02:05".
                    int currentMinutes = (int) (position / 60000);
                    int currentSeconds = (int) ((position / 1000) % 60);
                    int durationMinutes = (int) (mDuration / 60000);
                    int durationSeconds = (int) ((mDuration / 1000) % 60);

                    String time = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, durationMinutes, durationSeconds);
                    // Progress is in seconds, matching the maximum set above. Example: 125000 ms
                    // gives 2 * 60 + 5 = 125.
                    seekBar.setProgress((currentMinutes * 60) + currentSeconds);
                    timeText.setText(time);
                }
                // Reschedules itself every second, whether or not anything is playing, until
                // releasePlayer. The body only runs while a player exists and is playing.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // Runs the first tick at once. Every later tick comes from the postDelayed call at the end
        // of the runnable.
        progressRunnable.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean changed) {
                Log.v("NEW POS", "pos is : " + pos);
                // changed is true only for user moves, so setProgress calls from the loop never
                // seek. Example: maximum 120 and position 30 seek to fraction 0.25. Position 0 is
                // ignored.
                if (pos != 0 && changed) {
                    mediaPlayer.setPosition((float) pos / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch", "pos is : " + seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch", "pos is : " + seekBar);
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

    /**
     * Required by IVLCVout.Callback. Surface sizing happens in surfaceCallback instead.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Without immediately, it acts only while controlsShown is true. The fullscreen button becomes
     * INVISIBLE rather than GONE, so it keeps its place in the layout.
     */
    public void hideControls(boolean immediately) {
        if (immediately || controlsShown) {

            setTimeAndSeekVisible(false);

            viewHelper.selectView(R.id.app_video_top_box).hide();
            viewHelper.selectView(R.id.controls).hide();
            viewHelper.selectView(R.id.app_video_fullscreen).setInvisible();
            viewHelper.selectView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideControlsNow();
        }
    }

    /**
     * Used as the end step by every hide path, so any auto-hide still pending from showControls is
     * cancelled.
     */
    public void hideControlsNow() {
        viewHelper.selectView(R.id.app_video_top_box).hide();
        viewHelper.selectView(R.id.controls).hide();
        viewHelper.selectView(R.id.ll_seekbar_time).hide();

        controlsShown = false;
        // Clears every pending task on controlsHandler, not just the auto-hide posted by
        // showControls.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only stores and returns the value. Playback is not touched.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * GONE removes the time and seek views from the layout entirely.
     */
    public void setTimeAndSeekVisible(boolean visible) {
        viewHelper.selectView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.selectView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.selectView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Other code in this class passes TrackDescription.id values to setAudioTrack, and this method
     * forwards its argument unchanged.
     */
    public void selectAudioTrack(int position) {
        mediaPlayer.setAudioTrack(position);
    }

    /**
     * Cycles 0, 1 and so on up to 5, then wraps to 0. Example: from 5 the counter reaches 6 and
     * resets to 0. The new mode is saved before it is applied with its label.
     */
    public void selectNextAspectRatio() {
        aspectRatioMode++;
        prefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        prefsEditor.putInt("aspect_ratio", aspectRatioMode);
        prefsEditor.apply();
        applyAspectRatio(aspectRatioMode, true);
    }

    public void selectSubtitleTrack(int position) {
        // Makes the subtitle surface visible, which keeps a chosen track from staying hidden.
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(position);
    }

    /**
     * Ends the progress loop and any pending retry. libVlc being non-null marks a live player. The
     * order is stop, detach the output, then release the player and libVLC. Setting libVlc to null
     * turns playMrl into a no-op until initPlayer runs again.
     */
    public void releasePlayer() {
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        if (libVlc != null) {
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
     * A drag's direction and screen half are fixed once, on the first scroll after touch-down, and
     * kept until the next touch-down. Example: with screenWidth 1080, a drag starting at x 700 is
     * on the right half (above 540) and changes the volume.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private boolean touchStarted;
        private boolean rightHalf;
        private boolean horizontalScroll;

        /**
         * Does the same work as hideControls, but from inside the gesture class. hideControlsNow
         * clears controlsShown and the pending auto-hide.
         */
        public void hideOverlays(boolean immediately) {
            if (immediately || controlsShown) {
                setTimeAndSeekVisible(false);
                viewHelper.selectView(R.id.app_video_top_box).hide();
                viewHelper.selectView(R.id.controls).hide();
                viewHelper.selectView(R.id.app_video_fullscreen).setInvisible();
                viewHelper.selectView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            touchStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        /**
         * When controlsShown is false, it checks the top box's real visibility. If the box is
         * visible, the three boxes are hidden directly; otherwise the controls are shown for
         * controlsTimeoutMs.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsShown) {
                hideOverlays(false);
            } else {
                final AppBarLayout Appbar = activity.findViewById(R.id.appbar_toolbar);
                final LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                final LinearLayout controlsbox = activity.findViewById(R.id.controls);
                final LinearLayout seekBarBox = activity.findViewById(R.id.ll_seekbar_time);

                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controlsbox.setVisibility(View.GONE);
                    seekBarBox.setVisibility(View.GONE);

                } else {
                    showControls(controlsTimeoutMs);
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Boolean.parseBoolean(null) returns false, so a missing event is not consumed.
            if (e1 == null || e2 == null)
                return Boolean.parseBoolean(null);
            float mOldX = e1.getX();
            float mOldY = e1.getY();

            int mScreenH = videoView.getHeight();


            // Counts as horizontal when the first step moves at least as far sideways as
            // vertically. Only vertical drags change volume or brightness.
            if (touchStarted) {
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                float rightWidth = screenWidth * 0.5f;
                rightHalf = mOldX > rightWidth;
                touchStarted = false;
            }

            // vertical swipes change volume on the right half and brightness on the left half
            if (!horizontalScroll) {
                // Measured from the gesture's start point, so an upward drag is positive. Example:
                // height 1000, start y 800 and current y 500 give 0.3.
                float percent = (mOldY - e2.getY()) / mScreenH;
                if (rightHalf)
                    adjustVolume(percent);
                else
                    adjustBrightness(percent);
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Acts on the outer instance's fields and methods, so every event updates the player that owns
     * this listener.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener {

        private WeakReference<VlcVideoPlayer2> playerReference;

        PlayerEventHandler(VlcVideoPlayer2 owner) {
            this.playerReference = new WeakReference<>(owner);
        }


        @Override
        public void onEvent(VLCEvent vlcEvent) {
            // A listener set on a MediaPlayer receives MediaPlayer.Event instances, which is why
            // the cast holds.
            handleEvent((MediaPlayer.Event) vlcEvent);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcVideoPlayer2 player = playerReference.get();
            switch (event.type) {
                case MediaPlayer.Event.EncounteredError:
                    updateState(STATE_ERROR);
                    break;
                case MediaPlayer.Event.Playing:
                    updateState(STATE_PLAYING);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // In a new session, the first audio track and the first subtitle track whose
                    // id is not -1 are selected, and their ids are saved. A retry keeps the tracks
                    // and re-applies the saved audio and subtitle delays instead.
                    if (!retrying) {
                        TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        TrackDescription[] subtitleTracks = mediaPlayer.getSpuTracks();
                        if (audioTracks != null) {
                            for (TrackDescription audioTrack : audioTracks) {
                                if (audioTrack.id != -1) {
                                    mediaPlayer.setAudioTrack(audioTrack.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(audioTrack.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (subtitleTracks != null) {
                            for (TrackDescription subtitleTrack : subtitleTracks) {
                                if (subtitleTrack.id != -1) {
                                    mediaPlayer.setSpuTrack(subtitleTrack.id);
                                    subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(subtitleTrack.id));
                                    subtitleTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        VlcVideoPlayer2.audioTracks = mediaPlayer.getAudioTracks();
                        VlcVideoPlayer2.subtitleTracks = mediaPlayer.getSpuTracks();
                    } else {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // The delays are stored as strings, with "0" as the default. A stored
                        // value that is not a number makes Long.parseLong throw.
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }
                    break;
                // Both events go to STATE_ENDED, which resets errorCount, shows the pause button
                // and hides the loading spinner.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.TimeChanged:
                    updateState(STATE_ENDED);
                    break;
                case MediaPlayer.Event.Buffering:
                    // The spinner shown here is hidden again by the playing and ended states.
                    updateState(STATE_LOADING);
                    break;

                case MediaPlayer.Event.PositionChanged:
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * A fluent helper around one selected view. selectView stores the result of findViewById, and
     * each later call does nothing when no view with that id exists. setImageResource and setText
     * also skip views of the wrong type.
     */
    class ViewHelper {
        private View view;
        private final Activity activity;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null)
                view.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper selectView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView)
                ((TextView) view).setText(text);
            return this;
        }

        public ViewHelper requestFocus() {
            if (view != null)
                view.requestFocus();
            return this;
        }

        public ViewHelper setImageResource(int imgId) {
            if (view instanceof ImageView)
                ((ImageView) view).setImageResource(imgId);
            return this;
        }

        public ViewHelper hide() {
            if (view != null)
                view.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null)
                view.setVisibility(visibility);
            return this;
        }

        public ViewHelper setInvisible() {
            if (view != null)
                view.setVisibility(View.INVISIBLE);
            return this;
        }
    }

}
