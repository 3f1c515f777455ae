/*
 * Drives LibVLC playback of a stream whose address is built as url + id + "." + suffix, drawing
 * video and subtitles onto an activity's two SurfaceViews and keeping the on-screen controls in
 * step. play() first calls release(), then builds a fresh LibVLC and MediaPlayer, attaches the
 * surfaces, starts the media and starts a once-per-second progress task; release() stops that task
 * and tears the player down. Player events reach applyState, which updates the controls and, on
 * error, schedules delayed retries that call play() again. Touch gestures change volume and
 * brightness, and SharedPreferences carry the chosen tracks, delays, seek time and aspect mode
 * between calls.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import org.videolan.libvlc.MediaPlayer.EventListener;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;

public class VlcVideoPlayer3 implements IVLCVout.Callback {
  /**
   * Static, so the track lists from the most recent non-retry Playing event can be read through
   * the class without an instance.
   */
  public static MediaPlayer.TrackDescription[] lastAudioTracks;
  public static MediaPlayer.TrackDescription[] lastSpuTracks;
  public LibVLC libVlc;
  public MediaPlayer mediaPlayer = null;
  public IVLCVout vlcVout;
  public EventListener eventListener = new PlayerEventHandler(this);
  public boolean enabled = true;
  /**
   * Counts retries after errors; the retry runnable increments it, and reaching the playing or
   * stopped state resets it to 0.
   */
  public int retryCount = 0;
  /**
   * True once an error retry is scheduled; it makes the Playing handler reapply saved delays
   * instead of choosing tracks, and lets the progress task restore the saved seek time. It is set
   * false when retries run out.
   */
  public boolean retrying = false;
  /**
   * When set, the progress task seeks once to the saved "currentSeekTime" on its next tick while
   * playing, unless that value is "0", then clears the flag.
   */
  public boolean restoreSeek = false;
  /**
   * Limits the post-retry seek to once per retry; the retry runnable clears it and the progress
   * task sets it after seeking.
   */
  public boolean seekRestored = false;
  public boolean positionChanged = false;
  /**
   * False until the progress task has derived a nonzero media length for the seek bar maximum;
   * play() resets it for each started stream.
   */
  public boolean lengthKnown = false;
  private Activity activity;
  private SurfaceView subtitleSurfaceView, mainSurfaceView;
  private SurfaceHolder subtitleSurfaceHolder, mainSurfaceHolder;
  private AudioManager audioManager;
  private GestureDetector gestureDetector;
  private ControlViews views;
  private View videoBox;
  private TextView timeText;
  private SeekBar seekBar;
  private Handler controlsHandler;
  private Handler aspectHandler;
  private Handler hideHandler;
  private Handler progressHandler;
  private Runnable hideTask;
  private Runnable progressTask;
  private int position = 0;
  private boolean controlsShown = false;
  private int maxVolume;
  /**
   * Milliseconds the controls stay up when showControls is called with this value.
   */
  private int controlsTimeout = 7000;
  /**
   * State codes passed to applyState; only the error, opening, playing, stopped and paused codes
   * have branches there.
   */
  private int stateError = -1, stateIdle = 0, stateOpening = 1, statePlaying = 2, statePaused = 3;
  private int stateBuffering = 4, stateStopped = 5;
  private int currentState = stateIdle;
  /**
   * Number of retries allowed before the error status is shown and the player is released.
   */
  private int maxRetries = 5;
  private int streamId;
  private String streamSuffix;
  private String streamUrl;
  private boolean paused;
  private boolean controlsVisible;
  private boolean fullscreenLocked;
  /**
   * -1 means no gesture level is captured; the first brightness or volume step stores the current
   * level, and resetGestureAndHide restores -1 when the finger lifts.
   */
  private float startBrightness = -1f;
  private int startVolume = -1;
  private long seekTime = -1L;
  private int screenWidth;
  /**
   * Index 0-5 into the modes handled by setAspectRatio; 3 selects 16:9, which is also the default
   * read from preferences.
   */
  private int aspectMode = 3;
  private SharedPreferences subtitlePrefs;
  private SharedPreferences audioTrackPrefs;
  private SharedPreferences subtitleDelayPrefs;
  private SharedPreferences audioDelayPrefs;
  private SharedPreferences seekPrefs;
  private SharedPreferences autoStartPrefs;
  private Editor subtitlePrefsEditor;
  private Editor audioTrackPrefsEditor;
  private Editor seekPrefsEditor;
  /**
   * Bound to the main looper so its messages can touch views; message 4, sent by
   * resetGestureAndHide, hides the volume, brightness and fast-forward boxes.
   */
  private Handler uiHandler = new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(Message msg) {
      switch (msg.what) {
        // Message 2 hides the controls without force, so it only acts while they are flagged
        // visible.
        case 2:
          hideControls(false);
          break;
        case 4:
          views.find(R.id.app_video_volume_box).hide();
          views.find(R.id.app_video_brightness_box).hide();
          views.find(R.id.app_video_fastForward_box).hide();
          break;
      }
    }
  };
  SharedPreferences loginPrefs;
  Editor loginPrefsEditor;
  /* SurfaceHolder.Callback
   *
   * It adjusts the window size of vlc when the surface changes
   */
  private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
    // Registered on the subtitle surface holder in play(), so VLC's window size follows that
    // surface's dimensions once laid out; changes before a player exists are ignored.
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if (mediaPlayer != null) {
        vlcVout.setWindowSize(width, height);
        Log.d("LIBVLC_PLAYER",
            "SurfaceHolder.Callback: " + "width: " + width + " height: " + height);
      }
    }

    @Override public void surfaceCreated(SurfaceHolder surfaceholder) {
      Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
    }

    @Override public void surfaceDestroyed(SurfaceHolder surfaceholder) {
      Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
    }
  };

  /**
   * Only stores the views and creates the handlers and view helper; nothing plays until play() is
   * called. The Handlers bind to the calling thread's looper, so this must be built on a thread
   * that has one, such as the main thread.
   */
  public VlcVideoPlayer3(Activity activity, SurfaceView mainSurfaceView,
      SurfaceHolder mainSurfaceHolder, TextView timeText, SeekBar seekBar,
      SurfaceView subtitleSurfaceView) {
    this.mainSurfaceView = mainSurfaceView;
    this.mainSurfaceHolder = mainSurfaceHolder;
    this.timeText = timeText;
    this.seekBar = seekBar;
    this.activity = activity;
    this.subtitleSurfaceView = subtitleSurfaceView;
    controlsHandler = new Handler();
    aspectHandler = new Handler();
    views = new ControlViews(activity);
  }

  //The <code>EventHandler</code> keeps track of VLC events and update views/UI accordingly
  private class PlayerEventHandler implements EventListener {

    private WeakReference<VlcVideoPlayer3> ownerRef;

    PlayerEventHandler(VlcVideoPlayer3 owner) {
      ownerRef = new WeakReference<>(owner);
    }

    /**
     * Events from the MediaPlayer arrive as VLCEvent and are cast to MediaPlayer.Event before
     * dispatch.
     */
    @Override public void onEvent(VLCEvent event) {
      handleEvent((MediaPlayer.Event) event);
    }

    public void handleEvent(MediaPlayer.Event event) {
      VlcVideoPlayer3 owner = ownerRef.get();
      switch (event.type) {
        // Buffering is reported as the opening state, which only shows the loading indicator; the
        // playing or stopped state hides it again.
        case MediaPlayer.Event.Buffering:
          applyState(stateOpening);
          break;
        // Each Playing event enables the video track and sets the title display; tracks are only
        // chosen on a fresh start, while after a retry the saved delays are applied instead.
        case MediaPlayer.Event.Playing:
          applyState(statePlaying);
          mediaPlayer.setVideoTrackEnabled(true);
          mediaPlayer.setVideoTitleDisplay(1, 0);
          if (!retrying) {
            MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
            MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

            if (audioTracks != null) {
              for (MediaPlayer.TrackDescription track : audioTracks) {
                // The first entry whose id is not -1 becomes the audio track, and its id is saved
                // as a string under "currentAudioTrack".
                if (track.id != -1) {
                  mediaPlayer.setAudioTrack(track.id);
                  audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                  audioTrackPrefsEditor = audioTrackPrefs.edit();
                  audioTrackPrefsEditor.putString("currentAudioTrack", String.valueOf(track.id));
                  audioTrackPrefsEditor.apply();
                  break;
                }
              }
            }

            if (spuTracks != null) {
              autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
              // "subtitle_active" defaults to true, so subtitles start on the first real track
              // unless that preference was turned off, in which case -1 is selected and saved.
              if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                for (MediaPlayer.TrackDescription track : spuTracks) {
                  if (track.id != -1) {
                    mediaPlayer.setSpuTrack(track.id);
                    subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                    subtitlePrefsEditor = subtitlePrefs.edit();
                    subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                    subtitlePrefsEditor.apply();
                    break;
                  }
                }
              } else {
                mediaPlayer.setSpuTrack(-1);
                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                subtitlePrefsEditor = subtitlePrefs.edit();
                subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                subtitlePrefsEditor.apply();
              }
            }

            lastAudioTracks = mediaPlayer.getAudioTracks();
            lastSpuTracks = mediaPlayer.getSpuTracks();
          } else {
            // Delays are stored as strings of longs and parsed here; an absent key falls back to
            // "0", while a non-numeric value throws NumberFormatException.
            audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
            mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

            subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
            mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
          }
          break;
        case MediaPlayer.Event.Stopped:
          Log.d("NSTVlcPlayerVod", "stopped");
          break;
        case MediaPlayer.Event.EncounteredError:
          applyState(stateError);
          break;
        // TimeChanged maps to stateStopped, which resets retryCount and hides the loading view on
        // every time update. The end of the media stops there too.
        case MediaPlayer.Event.EndReached:
        case MediaPlayer.Event.TimeChanged:
          applyState(stateStopped);
          break;
        case MediaPlayer.Event.PositionChanged:
          positionChanged = true;
          Log.d("NSTVlcPlayerVod", "position changed");
          break;
        case MediaPlayer.Event.SeekableChanged:
          Log.e("NSTVlcPlayerVod", "seekable changed");
          break;

        case MediaPlayer.Event.ESSelected:
          Log.d("NSTVlcPlayerVod", "ESSelected");
          break;
        case MediaPlayer.Event.ESDeleted:
          Log.d("NSTVlcPlayerVod", "ESDeleted");
          break;

        case MediaPlayer.Event.Vout:
          Log.d("NSTVlcPlayerVod", "vout changed");
          break;
      }
    }
  }

  //The <code>GestureListeners</code> keeps track of player and video view touch/gestures and perform their functionality
  public class PlayerGestureListener
      extends GestureDetector.SimpleOnGestureListener {
    /**
     * Fixed at the first scroll step of each gesture; horizontal gestures change nothing.
     */
    private boolean horizontalGesture;
    /**
     * It checks if the touch is made on right side or left side of the screen
     * if the touch is on right side, it will modify the volume
     * if it's on left side it will modify the brightness
     */
    private boolean rightSideGesture;
    /**
     * Set by onDown so the next onScroll decides the gesture's direction and side once.
     */
    private boolean gestureStarted;

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (e1 != null && e2 != null) {
        float totalXMovement = e1.getX() - e2.getX();
        float totalYMovement = e1.getY() - e2.getY();
        // Direction comes from the first scroll step's deltas and the side from where the finger
        // went down: with screenWidth 1080, a touch at x 700 is past 540, so it controls volume.
        if (gestureStarted) {
          horizontalGesture = Math.abs(distanceX) >= Math.abs(distanceY);
          rightSideGesture = e1.getX() > (screenWidth * 0.5f);
          gestureStarted = false;
        }
        if (!horizontalGesture) {
          // Upward movement gives a positive fraction of the surface height: dragging 300 px up on
          // a 1000 px surface yields 0.3, added to the level captured at gesture start.
          float percent = totalYMovement / mainSurfaceView.getHeight();
          if (rightSideGesture) adjustVolume(percent);
          else adjustBrightness(percent);
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
      }
      return Boolean.parseBoolean(null);
    }

    /**
     * Hides the controls when flagged visible; otherwise it toggles the top box, controls and seek
     * bar row by their current visibility, hiding them directly or calling showControls with the
     * default timeout.
     */
    @Override public boolean onSingleTapUp(MotionEvent e) {
      if (controlsVisible) hideControls(false);
      else {
        AppBarLayout abp = activity.findViewById(R.id.appbar_toolbar);
        LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
        LinearLayout controls = activity.findViewById(R.id.controls);
        LinearLayout ll_seekbar_time = activity.findViewById(R.id.ll_seekbar_time);
        if (topBox.getVisibility() == View.VISIBLE) {
          topBox.setVisibility(View.GONE);
          controls.setVisibility(View.GONE);
          ll_seekbar_time.setVisibility(View.GONE);
        } else showControls(controlsTimeout);
      }
      return true;
    }

    @Override public boolean onDown(MotionEvent e) {
      gestureStarted = true;
      return super.onDown(e);
    }

    @Override public boolean onDoubleTap(MotionEvent e) {
      return true;
    }

    /**
     * This copy leaves clearing controlsVisible to hideControlsNow, which does it.
     */
    public void hideControls(boolean force) {
      // force bypasses the visibility flag; after hiding these views, hideControlsNow also cancels
      // pending timed hides.
      if (force || controlsVisible) {
        setOverlayVisible(false);
        views.find(R.id.app_video_top_box).hide();
        views.find(R.id.controls).hide();
        views.find(R.id.app_video_fullscreen).invisible();
        views.find(R.id.ll_seekbar_time).hide();
        hideControlsNow();
      }
    }
  }

  //Make gesture adjust brightness
  private void adjustBrightness(float percent) {
    // The window's screenBrightness is negative when it follows the system setting, so the start
    // level falls back to 0.5; a tiny positive value is raised to 0.01.
    if (startBrightness < 0) {
      startBrightness = activity.getWindow().getAttributes().screenBrightness;
      if (startBrightness <= 0.00f) {
        startBrightness = 0.50f;
      } else if (startBrightness < 0.01f) {
        startBrightness = 0.01f;
      }
    }
    Log.d(this.getClass().getSimpleName(), "brightness:" + startBrightness + ",percent:" + percent);
    views.find(R.id.app_video_volume_box).hide();
    views.find(R.id.app_video_brightness_box).show();
    WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
    // Clamped to 0.01-1.0: start 0.5 with percent 0.3 gives 0.8, shown as "80%", while percent
    // -0.7 gives -0.2, clamped to 0.01 and shown as "1%".
    lpa.screenBrightness = startBrightness + percent;
    if (lpa.screenBrightness > 1.0f) {
      lpa.screenBrightness = 1.0f;
    } else if (lpa.screenBrightness < 0.01f) {
      lpa.screenBrightness = 0.01f;
    }
    views.find(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
    activity.getWindow().setAttributes(lpa);
  }

  private void showStatus(String text) {
    views.find(R.id.sfView).hide();
    views.find(R.id.app_video_status).show();
    views.find(R.id.app_video_status_text).setText(text);
  }

  /**
   * Does nothing unless play() has created libVlc; the stored aspect mode is applied before play()
   * is called.
   */
  private void playStream(String streamUrl, int streamId, String streamSuffix) {
    if (libVlc != null) {
      // The address is a plain concatenation: url "base/", id 42 and suffix "mp4" give
      // "base/42.mp4", so the url must end with its own separator.
      Uri uri = Uri.parse(streamUrl + streamId + "." + streamSuffix);
      Media media = new Media(libVlc, uri);
      mediaPlayer.setMedia(media);
      // The local Media reference is released right after it is handed to the player.
      media.release();
      loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
      // The mode saved by toggleAspectRatio under "aspect_ratio" is reapplied for each stream,
      // defaulting to 3 (16:9).
      aspectMode = loginPrefs.getInt("aspect_ratio", 3);
      setAspectRatio(aspectMode, false);
      mediaPlayer.play();
    }
  }

  //Make gesture adjust volume
  private void adjustVolume(float percent) {
    // The starting volume is read once per gesture; hiding the controls with force keeps them from
    // covering the volume box.
    if (startVolume == -1) {
      startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      if (startVolume < 0) startVolume = 0;
    }
    hideControls(true);

    int max = maxVolume;
    // The swipe fraction scales the maximum volume: max 15, start 5 and percent 0.4 give (int) 6.0
    // + 5 = 11, then the index is clamped to 0..max.
    int index = (int) (percent * max) + startVolume;
    if (index > max) index = max;
    else if (index < 0) index = 0;

    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

    // Percentage of the maximum for display: 11 of 15 gives 73, and 0 is shown as "off" with the
    // muted icon.
    int i = (int) (index * 1.0 / max * 100);
    String s = i + "%";
    if (i == 0) s = "off";
    views.find(R.id.app_video_volume_icon)
        .setIcon((i == 0) ? R.drawable.ic_volume_off_white_36dp
            : R.drawable.ic_volume_up_white_36dp);
    views.find(R.id.app_video_brightness_box).hide();
    views.find(R.id.app_video_volume_box).show();
    views.find(R.id.app_video_volume).setText(s).show();
  }

  //Call this method when you want to apply new state (E.g. Opening,Buffering) for views
  private void applyState(int state) {
    // Records the state and updates the views for it; states without a branch only record the
    // code.
    currentState = state;

    if (state == stateError) {
      // The stream and pause flag are copied now so the delayed retry replays this same stream.
      String url = streamUrl;
      int id = streamId;
      String suffix = streamSuffix;
      boolean pause = paused;

      // With maxRetries 5, errors one to five each schedule a retry and a sixth error without
      // playback in between ends here, clearing the loading views, showing the status and
      // releasing the player.
      if (retryCount >= maxRetries) {
        resetLoadingUi();
        showStatus(activity.getResources().getString(R.string.small_problem));
        release();
        retrying = false;
      } else {
        retrying = true;
        // Posted on progressHandler, which only release() clears, so showing or hiding the
        // controls meanwhile does not cancel it.
        progressHandler.postDelayed(new Runnable() {
          @Override public void run() {
            retryCount++;
            resetLoadingUi();
            // The player's current time is saved before play() releases it, so the progress task
            // can seek back to it once the new player reports time 0.
            long seekTo = mediaPlayer.getTime();
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(seekTo));
            seekPrefsEditor.apply();
            seekRestored = false;
            ToastHelper.showToast(activity,
                activity.getResources().getString(R.string.play_back_error)
                    + " ("
                    + retryCount
                    + "/"
                    + maxRetries
                    + ")");
            play(url, id, suffix, pause);
          }
        }, 3000);
      }
    } else if (state == stateOpening) {

      views.find(R.id.app_video_loading).show();
    } else if (state == statePlaying) {
      // Reaching playback resets the retry count, so the limit only counts errors with no playback
      // between them.
      retryCount = 0;
      views.find(R.id.exo_play).hide();
      views.find(R.id.exo_pause).show();
      // Focus moves to the pause button only when the paused flag is set.
      if (paused == true) {
        views.find(R.id.exo_pause).requestFocus();
      }
      views.find(R.id.app_video_loading).hide();
    } else if (state == stateStopped) {
      retryCount = 0;

      views.find(R.id.exo_play).hide();
      views.find(R.id.exo_pause).show();
      views.find(R.id.app_video_loading).hide();
    } else if (state == statePaused) {
      views.find(R.id.exo_play).show();
      views.find(R.id.exo_pause).hide();
      if (paused == true) {
        views.find(R.id.exo_play).requestFocus();
      }
      // Pausing brings the controls up with the default 7000 ms timeout.
      showControls(controlsTimeout);
    }
  }

  private void setupTouchControls() {
    videoBox = activity.findViewById(R.id.app_video_box);
    videoBox.setClickable(true);
    videoBox.setOnTouchListener(new View.OnTouchListener() {
      @SuppressLint("ClickableViewAccessibility") @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event != null) {
          // The gesture detector sees every event first; an ACTION_UP it does not consume, such as
          // the end of a scroll, resets the gesture state.
          if (gestureDetector.onTouchEvent(event)) return true;
          switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
              resetGestureAndHide();
              break;
          }
        }
        return false;
      }
    });
  }

  //Resets the gesture state and hides the volume/brightness boxes shortly after the gesture ends
  private void resetGestureAndHide() {
    // Clearing both start levels makes the next gesture capture the current volume and brightness
    // afresh.
    startVolume = -1;
    startBrightness = -1;
    if (seekTime >= 0) {
    }
    // Any pending hide is dropped first, so the boxes disappear 500 ms after the latest lift
    // rather than an earlier one.
    uiHandler.removeMessages(4);
    uiHandler.sendEmptyMessageDelayed(4, 500);
  }

  //Reset loading window
  private void resetLoadingUi() {
    // Used before each retry and when retries run out, so no loading spinner, status text, overlay
    // or control bar stays on screen while the player is replaced.
    views.find(R.id.app_video_loading).hide();
    views.find(R.id.app_video_status).hide();
    setOverlayVisible(false);
    hideControlsNow();
  }

  //Shows the play or pause button to match the player state
  private void updatePlayPauseButton() {
    // The button follows the live player state rather than currentState, and focus follows the
    // visible button.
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

  /**
   * Sticky immersive mode hides the status and navigation bars, with a swipe revealing them
   * briefly; the layout flags lay the content out as if the bars were hidden.
   */
  @SuppressLint("InlinedApi") public void hideSystemUi() {
    mainSurfaceView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  /**
   * Every call posts its own delayed hide; whichever fires first calls hideControlsNow, which
   * cancels the rest along with any other pending control task.
   */
  public void showControls(int timeout) {
    views.find(R.id.app_video_top_box).show();
    views.find(R.id.controls).show();
    views.find(R.id.ll_seekbar_time).show();
    if (!controlsShown) {
      setOverlayVisible(true);
    }
    // The fullscreen button is only shown when the fullscreen lock is off.
    if (!fullscreenLocked) {
      views.find(R.id.app_video_fullscreen).show();
    }
    // The bars are hidden again through hideControlsNow after the given timeout.
    controlsHandler.postDelayed(new Runnable() {
      @Override public void run() {
        hideControlsNow();
      }
    }, timeout);
    updatePlayPauseButton();
  }

  /**
   * Sets VLC's scale and aspect ratio for modes 0-5 and labels the mode; the label box shows for 3
   * s only when showController is true. Modes 1 and 2 need a current video track and return early
   * without touching the label box when there is none yet.
   */
  public void setAspectRatio(int aspectMode, boolean showController) {
    int displayWidth = activity.getWindow().getDecorView().getWidth();
    int displayHeight = activity.getWindow().getDecorView().getHeight();
    LinearLayout linearLayout = activity.findViewById(R.id.ll_aspect_ratio);
    TextView tvAspectRatio = activity.findViewById(R.id.app_aspect_ratio_text);
    switch (aspectMode) {
      case 0:
        tvAspectRatio.setText("Best fit");
        mediaPlayer.setAspectRatio(null);
        mediaPlayer.setScale(0);
        break;
      case 1:
        Media.VideoTrack videoTrac = mediaPlayer.getCurrentVideoTrack();
        if (videoTrac != null) {
          boolean videoRotated;
          if (videoTrac.orientation == Media.VideoTrack.Orientation.LeftBottom
              || videoTrac.orientation == Media.VideoTrack.Orientation.RightTop) {
            videoRotated = true;
          } else videoRotated = false;
          int videoWidth = videoTrac.width;
          int videoHeight = videoTrac.height;
          if (videoRotated) {
            int tmp = videoWidth;
            videoWidth = videoHeight;
            videoHeight = tmp;
          }
          // A non-square sample aspect ratio stretches the width with integer math: 720 wide at
          // 16:15 becomes 768.
          if (videoTrac.sarNum != videoTrac.sarDen) videoWidth = videoWidth * videoTrac.sarNum
              / videoTrac.sarDen;

          float displayAr = (float) displayWidth / (float) displayHeight;
          float videoAr = (float) videoWidth / (float) videoHeight;
          float scale;
          // Scales to cover the display: on 1920x1080 (1.78) a 768x576 picture (1.33) is narrower,
          // so scale = 1920/768 = 2.5 fills the width and crops the height.
          if (displayAr >= videoAr) {
            scale = (float) displayWidth / (float) videoWidth;
          }
          else {
            scale = (float) displayHeight / (float) videoHeight;
          }

          tvAspectRatio.setText("Fill");
          mediaPlayer.setScale(scale);
          mediaPlayer.setAspectRatio(null);
          break;
        }
        else {
          return;
        }
      case 2:
        Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
        if (videoTrack != null) {
          // Left-bottom and right-top orientations mean the frame is stored sideways, so the
          // display dimensions are swapped in the forced ratio.
          boolean videoRotated = videoTrack.orientation
              == Media.VideoTrack.Orientation.LeftBottom
              || videoTrack.orientation
              == Media.VideoTrack.Orientation.RightTop;
          tvAspectRatio.setText("Fit Screen");
          mediaPlayer.setScale(0);
          // Forcing the display's own ratio, such as "1920:1080", with scale 0 (automatic fit)
          // stretches the video to fill the screen.
          mediaPlayer.setAspectRatio(
              !videoRotated ? "" + displayWidth + ":" + displayHeight : "" +
                  displayHeight + ":" + displayWidth);
        } else return;
        break;
      case 3:
        tvAspectRatio.setText("16:9");
        mediaPlayer.setAspectRatio("16:9");
        mediaPlayer.setScale(0);
        break;
      case 4:
        tvAspectRatio.setText("4:3");
        mediaPlayer.setAspectRatio("4:3");
        mediaPlayer.setScale(0);
        break;
      case 5:
        tvAspectRatio.setText("Centre");
        mediaPlayer.setAspectRatio(null);
        // Scale 1 renders at native pixel size, centred, without fitting.
        mediaPlayer.setScale((float) 1);
        break;
    }
    if (showController) {
      linearLayout.setVisibility(View.VISIBLE);
      // Earlier hide timers are dropped so the label stays a full 3 s after the latest change.
      aspectHandler.removeCallbacksAndMessages(null);
      aspectHandler.postDelayed(new Runnable() {
        @Override public void run() {
          linearLayout.setVisibility(View.GONE);
        }
      }, 3000);
    }
  }

  public void setPaused(Boolean paused) {
    this.paused = paused;
  }

  public void setTitle(CharSequence text) {
    views.find(R.id.app_video_title).setText(text);
  }

  /**
   * Any previous player is torn down first, so each call starts from a new LibVLC instance; the
   * stream details are stored so a retry can replay them.
   */
  public void play(String streamUrl, int streamId, String streamSuffix, boolean paused) {
    //Release any previous player first
    release();

    views.find(R.id.sfView).show();

    try {
      this.streamId = streamId;
      this.streamSuffix = streamSuffix;
      this.streamUrl = streamUrl;
      this.paused = paused;

      // LibVLC options: RTSP over TCP, HTTP reconnection, a 2000 ms network cache and verbose
      // logging.
      ArrayList<String> options = new ArrayList<>();
      options.add("--rtsp-tcp");
      options.add("--http-reconnect");
      options.add("--network-caching=2000");
      options.add("-vvv");
      libVlc = new LibVLC(activity, options);
      mainSurfaceHolder.setKeepScreenOn(true);

      mediaPlayer = new MediaPlayer(libVlc);
      mediaPlayer.setEventListener(eventListener);
      subtitleSurfaceHolder = subtitleSurfaceView.getHolder();
      subtitleSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
      subtitleSurfaceView.setZOrderMediaOverlay(true);
      // The final format is translucent. Together with the media overlay z-order, this lets
      // subtitles draw over the video surface.
      subtitleSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
      subtitleSurfaceHolder.addCallback(surfaceCallback);

      // The video and subtitle views are set on the vout before attachViews, and this instance is
      // registered as its callback so release() can remove it.
      vlcVout = mediaPlayer.getVLCVout();
      vlcVout.setVideoView(mainSurfaceView);
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // The surface may not be laid out yet, giving 0x0 here; the surface callback updates the
      // size when the subtitle surface changes.
      vlcVout.setWindowSize(mainSurfaceView.getWidth(), mainSurfaceView.getHeight());
      Log.d("NSTVlcPlayerVod", "sheight: "
          + mainSurfaceView.getHeight()
          + " "
          + "swidth: "
          + mainSurfaceView.getWidth());
      Log.d("NSTVlcPlayerVod", "sheightT: "
          + metrics.widthPixels
          + " "
          + "swidthH: "
          + metrics.heightPixels);

      vlcVout.setSubtitlesView(subtitleSurfaceView);
      vlcVout.addCallback(this);

      vlcVout.attachViews();

      // The screen width in pixels splits gestures into left (brightness) and right (volume)
      // halves.
      screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
      Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

      audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
      assert audioManager != null;

      // Volume gestures are scaled against the music stream's maximum index.
      maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

      gestureDetector = new GestureDetector(activity, new PlayerGestureListener());
      // setup onTouch listener
      setupTouchControls();

      // An empty url creates the player without starting media; otherwise the seek bar is zeroed
      // until the progress task learns the length.
      if (!streamUrl.equals("")) {
        playStream(streamUrl, streamId, streamSuffix);
        seekBar.setMax(0);
        lengthKnown = false;
      }
    } catch (Exception e) {
      // A failure while building the player is only logged and toasted; the progress task and seek
      // bar listener below are still set up.
      e.printStackTrace();
      Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG)
          .show();
      Log.d("NSTVlcPlayerVod", "Error creating player");
    }

    // Updates the seek bar and the time text every second
    progressHandler = new Handler();
    // Runs on progressHandler; release() removes it, and each play() creates a new handler and
    // task.
    progressTask = new Runnable() {
      @Override public void run() {
        // restore the saved position after a retry
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          // After a retry the new player first reports time 0, so the saved time is applied once;
          // seekRestored keeps later ticks from seeking again.
          if (seekRestored == false && mediaPlayer.getTime() == 0 && retrying == true) {
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            String seekTime = seekPrefs.getString("currentSeekTime", "0");
            mediaPlayer.setTime(Long.parseLong(seekTime));
            seekRestored = true;
          }
          // handle the seekbar stuff
          if (!lengthKnown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              seekBar.setMin(0);
            }
            // Length in seconds from the elapsed fraction: 30000 ms at position 0.25 gives 120000
            // / 1000 = 120; a zero position or result leaves the length unknown until a later
            // tick.
            int seekMax = mediaPlayer.getPosition() == 0 ? 0
                : (int) (mediaPlayer.getTime() / mediaPlayer.getPosition()) / 1000;
            if (seekMax != 0) {
              seekBar.setMax(seekMax);
              lengthKnown = true;
            }
          }
          if (restoreSeek) {
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            String seekTime = seekPrefs.getString("currentSeekTime", "0");
            if (!seekTime.equals("0")) mediaPlayer.setTime(Long.parseLong(seekTime));
            restoreSeek = false;
          }

          long curTime = mediaPlayer.getTime();
          // Total time uses the same ratio in milliseconds; elapsed 125000 ms gives 2 min 5 s,
          // shown as "02:05 / ..." and set as progress 125, matching the seconds-based maximum.
          long totalTime = mediaPlayer.getPosition() == 0 ? 0
              : (long) (curTime / mediaPlayer.getPosition());

          int cur_min = (int) (curTime / (1000 * 60));
          int cur_sec = (int) ((curTime / 1000) % 60);

          int total_min = (int) (totalTime / (1000 * 60));
          int total_sec = (int) ((totalTime / 1000) % 60);

          String currentTime = String.format("%02d:%02d / %02d:%02d",
              cur_min,
              cur_sec,
              (total_min),
              (total_sec));

          int pos = (cur_min * 60) + cur_sec;
          seekBar.setProgress(pos);
          timeText.setText(currentTime);
        }

        // The task reposts itself every second until release() and does nothing while no player
        // is playing.
        progressHandler.postDelayed(progressTask, 1000);
      }
    };
    // The first tick runs immediately on the calling thread; later ticks repost every second.
    progressTask.run();
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        Log.v("NEW POS", "pos is : " + progress);
        // User moves map back to a position fraction: progress 60 of max 120 sets position 0.5.
        // Progress 0 and updates made by the progress task are ignored, so they do not seek.
        if (progress != 0 && fromUser) {
          float pos = (float) progress / seekBar.getMax();
          mediaPlayer.setPosition(pos);
        }
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {
        Log.e("onStartTrackingTouch", "pos is : " + seekBar);
      }

      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        Log.e("onStopTrackingTouch", "pos is : " + seekBar);
      }
    });

    hideHandler = new Handler();
    hideTask = new Runnable() {
      @Override public void run() {
      }
    };
    hideHandler.postDelayed(hideTask, 3000);
  }

  /**
   * Hide controls
   *
   * @param force hide even if they are not marked as visible
   */
  public void hideControls(boolean force) {
    // force hides the bars even when not flagged visible; the fullscreen button is set INVISIBLE,
    // so it keeps its space in the layout.
    if (force || controlsVisible) {
      setOverlayVisible(false);
      views.find(R.id.app_video_top_box).hide();
      views.find(R.id.controls).hide();
      views.find(R.id.app_video_fullscreen).invisible();
      views.find(R.id.ll_seekbar_time).hide();
      controlsVisible = false;
      hideControlsNow();
    }
  }

  /**
   * Hides the control bars and cancels pending control tasks
   */
  public void hideControlsNow() {
    views.find(R.id.app_video_top_box).hide();
    views.find(R.id.controls).hide();
    views.find(R.id.ll_seekbar_time).hide();
    controlsVisible = false;
    // Also drops every pending runnable on controlsHandler, including the delayed hides posted by
    // showControls.
    controlsHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Stores the index of the playing item in the screen's list
   *
   * @param position the index to store
   */
  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * Shows or removes the current-time, end-time and seek bar views together.
   */
  public void setOverlayVisible(boolean visible) {
    views.find(R.id.app_video_currentTime)
        .setVisibility(visible ? View.VISIBLE : View.GONE);
    views.find(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
    views.find(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public int getPosition() {return position;}

  /**
   * Adjust Audio Track
   */
  public void setAudioTrack(int track) {
    mediaPlayer.setAudioTrack(track);
  }

  /**
   * Switch to the next aspect ratio mode and save it
   */
  public void toggleAspectRatio() {
    // Cycles through modes 0-5: from 5 the increment gives 6, which wraps to 0 (best fit). The
    // mode is saved before it is applied, so the next stream starts with it.
    aspectMode += 1;
    loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
    loginPrefsEditor = loginPrefs.edit();
    if (aspectMode == 6) aspectMode = 0;
    loginPrefsEditor.putInt("aspect_ratio", aspectMode);
    loginPrefsEditor.apply();
    setAspectRatio(aspectMode, true);
  }

  /**
   * Adjust subtitle track
   */
  public void setSubtitleTrack(int track) {
    // The subtitle surface is made visible before the track changes so the chosen track has
    // somewhere to draw.
    subtitleSurfaceView.setVisibility(View.VISIBLE);
    mediaPlayer.setSpuTrack(track);
  }

  /**
   * Release libvlc
   */
  public void release() {
    // The progress task and a pending retry end here. Only libVlc is cleared; mediaPlayer keeps
    // its old reference, so a non-null libVlc marks a live player. The player is stopped and its
    // views detached before it and LibVLC are released.
    if (progressHandler != null) progressHandler.removeCallbacksAndMessages(null);
    if (libVlc != null) {
      mediaPlayer.stop();
      IVLCVout vlcVout = mediaPlayer.getVLCVout();
      vlcVout.removeCallback(this);
      vlcVout.detachViews();
      mediaPlayer.release();
      libVlc.release();
      libVlc = null;
    }
  }

  @Override public void onSurfacesCreated(IVLCVout ivlcVout) {

  }

  @Override public void onSurfacesDestroyed(IVLCVout ivlcVout) {

  }

  /**
   * Chained helper that looks up one view by id and applies changes to it; each find replaces the
   * held view, so a chain acts on the last view found. Every change method does nothing when no
   * view with that id exists.
   */
  class ControlViews {
    private final Activity activity;
    private View view;

    public ControlViews(Activity activity) {
      this.activity = activity;
    }

    /**
     * Show views if they were previously hidden
     */
    public ControlViews show() {
      if (view != null) view.setVisibility(View.VISIBLE);
      return this;
    }

    /**
     * Find view and keep a reference to it until the next call
     *
     * @return same instance to use with show,hide etc.
     */
    public ControlViews find(int id) {
      // Returns this, not the view, so calls like find(id).setText(s).show() act on the same view.
      view = activity.findViewById(id);
      return this;
    }

    /**
     * Set text to view (If found and view is instance of TextView)
     */
    public ControlViews setText(CharSequence text) {
      if (view != null && view instanceof TextView) ((TextView) view).setText(text);
      return this;
    }

    public ControlViews requestFocus() {
      if (view != null) view.requestFocus();
      return this;
    }

    public ControlViews setIcon(int icon) {
      // Only an ImageView takes the icon; any other view, or no view, is left unchanged.
      if (view instanceof ImageView) ((ImageView) view).setImageResource(icon);
      return this;
    }

    /**
     * Hide views if they were previously showed
     */
    public ControlViews hide() {
      if (view != null) view.setVisibility(View.GONE);
      return this;
    }

    /**
     * Set visibility of view
     */
    public ControlViews setVisibility(int visibility) {
      if (view != null) view.setVisibility(visibility);
      return this;
    }

    public ControlViews invisible() {
      if (view != null) view.setVisibility(View.INVISIBLE);
      return this;
    }
  }
}
