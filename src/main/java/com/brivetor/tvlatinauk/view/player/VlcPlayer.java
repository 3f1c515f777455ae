/*
 * Drives LibVLC playback of a network stream on an Activity's video and subtitle SurfaceViews,
 * together with the overlay controls, swipe gestures and aspect-ratio handling around it.
 * startPlayback releases any previous player, builds a new LibVLC and MediaPlayer, attaches the
 * surfaces and hands off to playStream, which loads the address built from base URL, stream id and
 * extension and starts it. Player events flow through PlayerEventListener into handleState, which
 * updates the spinner and play/pause buttons, picks audio and subtitle tracks, and on an error or
 * end of stream schedules delayed restarts through the same startPlayback until a retry limit is
 * reached. Touches on the video box go to a GestureDetector whose vertical swipes change stream
 * volume or window brightness, while taps show or hide the control bars on a hideHandler timer.
 * Chosen track ids are written to SharedPreferences, and the audio and subtitle delays and the
 * aspect mode are read back from it.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * Registers itself as an IVLCVout.Callback on each new video output in startPlayback and
 * unregisters in release; both callback methods do nothing.
 */
public class VlcPlayer implements IVLCVout.Callback {

    /**
     * Filled from the playing MediaPlayer on a Playing event that is not a retry; being static,
     * one pair of arrays is shared by every VlcPlayer instance and release does not clear them.
     */
    public static MediaPlayer.TrackDescription[] spuTracks, audioTracks;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    public boolean running = true;
    /**
     * Bound to the main looper whatever thread builds the player. Message 4 hides the volume,
     * brightness and fast-forward feedback boxes and is sent by resetGestureState; message 2 hides
     * the controls without forcing.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // hide controls
                    hideControls(false);
                    break;
                case 4: // hide gesture views
                    viewWrapper.findView(R.id.app_video_volume_box).hide();
                    viewWrapper.findView(R.id.app_video_brightness_box).hide();
                    viewWrapper.findView(R.id.app_video_fastForward_box).hide();
                    break;
                default:
                    break;
            }
        }
    };
    private SurfaceView videoSurface, subtitleSurface;
    private SurfaceHolder surfaceHolder, screenHolder;
    private TextView infoText;
    private SeekBar seekBar;
    private Activity activity;
    private String url;
    private int position = 0;
    private int streamId;
    private String extension;
    private boolean fullscreen, controlsVisible, timeVisible = false;
    private boolean fullscreenShown;
    /**
     * Milliseconds the controls stay up after a tap or a pause before hideControlsNow runs.
     */
    private int hideDelay = 7000;
    /**
     * Created in the constructor, so it posts to the constructing thread's looper; it holds only
     * the pending auto-hide, which hideControlsNow and cancelHideTimer clear.
     */
    private Handler hideHandler;
    /**
     * Holds the pending hide of the aspect-ratio label panel; it is emptied before each new post
     * so repeated toggles restart the 3-second timer.
     */
    private Handler aspectHandler;
    // Playback states
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopped = 4;
    private int stateEnded = 5;
    private int currentState = stateIdle;
    private Handler startHandler;
    private Runnable startRunnable;
    private GestureDetector gestureDetector;
    private View videoBox;
    private AudioManager audioManager;
    private int maxVolume;
    private int screenWidth;
    private int initialVolume;
    private float brightness;
    private long seekOffset;
    /**
     * Index into the six modes of setAspectRatio, 0 Best fit through 5 Centre; playStream
     * overwrites it from the saved preference.
     */
    private int aspectMode = 3;
    /**
     * Video output of the current MediaPlayer, set in startPlayback; surfaceCallback updates its
     * window size.
     */
    public IVLCVout vlcOut;
    /**
     * One shared wrapper whose target view changes on every findView call.
     */
    private ViewWrapper viewWrapper;
    /**
     * Editor and prefs for the loginPrefs file, where toggleAspectRatio saves the aspect mode
     * under aspect_ratio.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences loginPrefs;
    private SharedPreferences audioPrefs;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences autoStartPrefs;

    /**
     * Stores the views only; no LibVLC objects exist until startPlayback, so methods that touch
     * mediaPlayer need that call first.
     */
    public VlcPlayer(Activity activity, SurfaceView videoSurface, SurfaceHolder screenHolder, TextView infoText, SeekBar seekBar,
                     SurfaceView subtitleSurface) {
        // -1 marks brightness, volume and seek offset as not yet captured for the current gesture,
        // so the first swipe reads the live values.
        brightness = -1;
        initialVolume = -1;
        seekOffset = -1;

        this.videoSurface = videoSurface;
        this.screenHolder = screenHolder;
        this.infoText = infoText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        hideHandler = new Handler();
        aspectHandler = new Handler();
        viewWrapper = new ViewWrapper(activity);
    }

    /**
     * Returns the flag set by setFullscreen or by the latest startPlayback.
     */
    public Boolean isFullscreen() {
        return fullscreen;
    }

    // Vertical swipes change volume (right half) or brightness (left half)
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Direction and screen half are fixed on the first scroll after a down event and kept for
         * the rest of the gesture, so a swipe cannot switch between volume and brightness midway.
         */
        private boolean horizontal;
        private boolean rightSide;
        private boolean downReceived;

        @Override
        public boolean onDown(MotionEvent e) {
            // Arms onScroll to classify the next scroll as the start of a new gesture.
            downReceived = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                // Measured from the down event e1, not the previous scroll, so each call carries
                // the whole swipe so far; upward is positive because screen y grows downward.
                float displacementY = e1.getY() - e2.getY();
                float displacementX = e1.getX() - e2.getX();
                if (downReceived) {
                    // Decided from the per-step distances of the first scroll only.
                    horizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                    // screenWidth is the display width read in startPlayback; a swipe starting
                    // left of the middle adjusts brightness.
                    rightSide = e1.getX() > screenWidth * 0.5f;
                    downReceived = false;
                }
                if (!horizontal) {
                    // Fraction of the surface height, e.g. a 270 px upward swipe on a 1080 px
                    // surface gives 0.25.
                    float change = displacementY / videoSurface.getHeight();
                    if (rightSide) {
                        adjustVolume(change);
                    } else {
                        adjustBrightness(change);
                    }
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // Boolean.parseBoolean(null) is false, so a scroll with a missing event is
                // reported as not handled.
                return Boolean.parseBoolean(null);
            }
        }

        /**
         * Shadows the outer hideControls for calls made inside this listener, such as
         * onSingleTapUp; it relies on hideControlsNow to clear controlsVisible and the pending
         * auto-hide.
         */
        public void hideControls(boolean force) {
            if (force || controlsVisible) {
                setTimeVisible(false);
                viewWrapper.findView(R.id.app_video_top_box).hide();
                viewWrapper.findView(R.id.controls).hide();
                viewWrapper.findView(R.id.app_video_fullscreen).setInvisible();
                viewWrapper.findView(R.id.ll_seekbar_time).hide();

                hideControlsNow();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible) {
                hideControls(false);
            } else {
                LinearLayout linearLayout = activity.findViewById(R.id.ll_layout_to_hide_1);
                ListView listView = activity.findViewById(R.id.lv_ch);
                EditText ettext = activity.findViewById(R.id.et_search);
                LinearLayout llCategory = activity.findViewById(R.id.ll_categories_view);
                AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout seekbarTime = activity.findViewById(R.id.ll_seekbar_time);

                // Nothing changes while the ll_layout_to_hide_1 panel is visible; otherwise the
                // top box's visibility acts as the toggle, hiding visible bars at once or showing
                // them for hideDelay milliseconds.
                if (linearLayout.getVisibility() != View.VISIBLE) {
                    if (topBox.getVisibility() == View.VISIBLE) {
                        topBox.setVisibility(View.GONE);
                        controls.setVisibility(View.GONE);
                        seekbarTime.setVisibility(View.GONE);
                    } else {
                        showControls(hideDelay);
                    }
                }
            }
            // Always consumed, so the touch listener returns true for the tap's up event and
            // resetGestureState is skipped; a tap captures no volume or brightness to reset.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumes double taps so they trigger nothing.
            return true;
        }
    }
    /*------------------------------------------------------BRIGHTNESS CONTROL-----------------------------------------------*/

    private void adjustBrightness(float change) {
        // The starting brightness is read once per gesture; resetGestureState sets it back to -1
        // when the finger lifts.
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            // A window with no brightness override reports a negative value, so 0.5 is used as the
            // base; a value between 0 and 0.01 is raised to 0.01.
            if (brightness <= 0) {
                this.brightness = 0.5f;
            } else if (brightness < 0.01f) {
                this.brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + change);
        viewWrapper.findView(R.id.app_video_volume_box).hide();
        viewWrapper.findView(R.id.app_video_brightness_box).show();

        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        // Base plus swipe fraction, clamped to 0.01..1; e.g. base 0.5 and change 0.25 give 0.75,
        // shown as 75%, while change 0.7 gives 1.2, clamped to 1.0 and shown as 100%.
        lpa.screenBrightness = brightness + change;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        viewWrapper.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        // Changes only this window's brightness, not the system setting.
        activity.getWindow().setAttributes(lpa);
    }

    /*------------------------------------------------------VOLUME CONTROL---------------------------------------------------*/

    private void adjustVolume(float change) {
        // Captured once per gesture like brightness; since change covers the whole swipe, adding
        // it to this fixed start avoids compounding.
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0) {
                initialVolume = 0;
            }
        }

        // The forced hide clears the control bars even when controlsVisible is false.
        hideControls(true);

        // The cast truncates toward zero; e.g. maxVolume 15, start 5 and change 0.4 give 6 + 5 =
        // 11, shown as 73%, while change -0.5 gives -7 + 5 = -2, clamped to 0 and shown as off.
        int newVolume = (int) (change * maxVolume) + initialVolume;
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }
        // Flags 0 sets the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        int vol = (int) (newVolume * 1.0 / maxVolume * 100);

        String volumeText = String.valueOf(vol) + "%";
        if (vol == 0) {
            volumeText = "off";
        }
        viewWrapper.findView(R.id.app_video_volume_icon).setImage(vol == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewWrapper.findView(R.id.app_video_brightness_box).hide();
        viewWrapper.findView(R.id.app_video_volume_box).show();
        viewWrapper.findView(R.id.app_video_volume).setText(volumeText).show();
    }

    // On error the same stream is retried up to maxRetries times
    private void handleState(int state) {

        currentState = state;

        if (state == stateError) {
            // The stream details are captured now. The delayed retry then replays the stream that
            // failed; a new startPlayback or release during the 3-second wait removes it.
            final String initialUrl = url;
            final int initialStreamId = streamId;
            final String initialExtension = extension;
            final boolean initialFullscreen = fullscreen;
            // With maxRetries 5, errors seen at counts 0 to 4 each schedule a retry and the sixth
            // error in a row ends playback with the status message.
            if (retryCount >= maxRetries) {
                resetOverlay();
                showStatus(activity.getResources().getString(R.string.small_problem));
                // Frees the LibVLC objects, so nothing further is retried for this stream.
                release();
                retrying = false;
            } else {
                // Stays true after a successful retry, as in this class only the give-up branch
                // clears it; the Playing handler then restores saved delays instead of choosing
                // tracks.
                retrying = true;
                // The retry is posted on uiHandler, so hiding the controls does not remove it;
                // release() does.
                retryRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Counted when the retry actually runs, so a retry cancelled by release
                        // does not use up an attempt.
                        retryCount++;
                        resetOverlay();
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        // startPlayback begins with release, so LibVLC and the player are rebuilt
                        // from scratch for the captured stream.
                        startPlayback(initialUrl, initialStreamId, initialExtension, initialFullscreen);
                    }
                };
                uiHandler.postDelayed(retryRunnable, 3000);
            }
        } else if (state == stateLoading) {
            viewWrapper.findView(R.id.app_video_loading).show();
        } else if (state == statePlaying) {
            // Reaching Playing clears the count, so only failures with no successful start between
            // them count toward the limit.
            retryCount = 0;
            viewWrapper.findView(R.id.exo_play).hide();
            viewWrapper.findView(R.id.exo_pause).show();

            // In fullscreen, key focus goes to the pause button so key presses start there.
            if (fullscreen) {
                viewWrapper.findView(R.id.exo_pause).requestFocus();
            }

            viewWrapper.findView(R.id.app_video_loading).hide();
        } else if (state == stateEnded) {
            retryCount = 0;

            viewWrapper.findView(R.id.exo_play).hide();
            viewWrapper.findView(R.id.exo_pause).show();

            viewWrapper.findView(R.id.app_video_loading).hide();

        } else if (state == statePaused) {

            viewWrapper.findView(R.id.exo_play).show();
            viewWrapper.findView(R.id.exo_pause).hide();
            if (fullscreen) {
                viewWrapper.findView(R.id.exo_play).requestFocus();
            }

            // A paused player keeps the controls up for hideDelay milliseconds.
            showControls(hideDelay);
        }
    }

    private void setupGestures() {
        videoBox = activity.findViewById(R.id.app_video_box);
        // Clickable so the view's own touch handling accepts the down event when this listener
        // returns false; without that the rest of the gesture would not reach the listener.
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout linearLayout = activity.findViewById(R.id.ll_layout_to_hide_1);

                // Gestures are ignored while the ll_layout_to_hide_1 panel is visible.
                if (linearLayout.getVisibility() != View.VISIBLE) {
                    if (event != null) {
                        if (gestureDetector.onTouchEvent(event))
                            return true;
                        // Reached only when the detector does not consume the event, such as the
                        // lift after a swipe, which ends the gesture and resets its captured
                        // values.
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                resetGestureState();
                                break;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The next swipe re-reads the current volume and brightness. Any pending message 4 is removed
     * first, so the feedback boxes hide 500 ms after the latest lift.
     */
    private void resetGestureState() {
        initialVolume = -1;
        brightness = -1f;
        if (seekOffset >= 0) {
        }
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Maps LibVLC MediaPlayer events to handleState and track setup, calling the outer instance's
     * methods directly.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> outerRef;

        PlayerEventListener(VlcPlayer outer) {
            outerRef = new WeakReference<>(outer);
        }

        @Override
        public void onEvent(VLCEvent event) {
            // The listener is only set on a MediaPlayer, so each event is cast to
            // MediaPlayer.Event.
            handleEvent((MediaPlayer.Event) event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcPlayer player = outerRef.get();
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    handleState(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    handleState(statePlaying);
                    // Fill and Fit Screen need the video track, which exists once it plays.
                    setAspectRatio(aspectMode, false);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a first start the first usable audio and subtitle tracks are picked; on a
                    // retry the saved audio and subtitle delays are applied instead.
                    if (!retrying) {

                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                        if (audioTracks != null) {
                            // The first description whose id is not -1 is selected and its id
                            // saved as a string; if none qualifies, nothing is set or saved.
                            for (MediaPlayer.TrackDescription trackDescription : audioTracks) {

                                if (trackDescription.id != -1) {
                                    mediaPlayer.setAudioTrack(trackDescription.id);
                                    audioPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(trackDescription.id));
                                    audioEditor.apply();
                                    break;
                                }

                            }
                        }

                        if (spuTracks != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // subtitle_active defaults to true when it was never saved.
                            boolean subActive = autoStartPrefs.getBoolean("subtitle_active", true);

                            if (subActive) {
                                for (MediaPlayer.TrackDescription trackDescription : spuTracks) {

                                    if (trackDescription.id != -1) {
                                        mediaPlayer.setSpuTrack(trackDescription.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(trackDescription.id));
                                        subtitleEditor.apply();
                                        break;
                                    }

                                }
                            } else {
                                // -1 turns subtitles off and is saved in the same way as a track
                                // id.
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }
                        }
                        // Read again from the player; the locals of the same names shadow these
                        // static fields inside this block.
                        VlcPlayer.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayer.spuTracks = mediaPlayer.getSpuTracks();
                    } else {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // Delays are stored as strings; a missing key means 0, and a non-numeric
                        // value makes Long.parseLong throw.
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String spuDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(spuDelay));
                    }

                    break;
                // End of stream is treated like an error, so a finished or dropped stream goes
                // through the same delayed retry path.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    handleState(stateError);
                    break;
                // TimeChanged is handled as stateEnded, which hides the spinner and resets the
                // retry count while playback advances.
                case MediaPlayer.Event.TimeChanged:
                    handleState(stateEnded);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requires mediaPlayer from startPlayback; whichever button is shown also takes focus.
     */
    private void updatePlayButton() {
        if (mediaPlayer.isPlaying()) {
            viewWrapper.findView(R.id.exo_play).hide();
            viewWrapper.findView(R.id.exo_pause).show();
            viewWrapper.findView(R.id.exo_pause).requestFocus();

        } else {
            viewWrapper.findView(R.id.exo_pause).hide();
            viewWrapper.findView(R.id.exo_play).show();
            viewWrapper.findView(R.id.exo_play).requestFocus();

        }
    }

    /**
     * Clears the spinner, status panel, time views and control bars before a retry or a final
     * status message.
     */
    private void resetOverlay() {
        viewWrapper.findView(R.id.app_video_loading).hide();
        viewWrapper.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideControlsNow();
    }

    /**
     * Hides sfView, which startPlayback shows again, and puts the text into the status panel.
     */
    private void showStatus(String status) {
        viewWrapper.findView(R.id.sfView).hide();
        viewWrapper.findView(R.id.app_video_status).show();
        viewWrapper.findView(R.id.app_video_status_text).setText(status);
    }

    // Hide controls
    public void hideControls(boolean force) {
        // force hides even when controlsVisible is false, as adjustVolume does at the start of a
        // swipe.
        if (force || controlsVisible) {
            setTimeVisible(false);
            viewWrapper.findView(R.id.app_video_top_box).hide();
            viewWrapper.findView(R.id.controls).hide();
            viewWrapper.findView(R.id.app_video_fullscreen).setInvisible();
            viewWrapper.findView(R.id.ll_seekbar_time).hide();

            controlsVisible = false;

            hideControlsNow();
        }
    }

    /**
     * Both IVLCVout callbacks are empty; window size changes arrive through surfaceCallback
     * instead.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    public void setTitle(CharSequence text) {
        viewWrapper.findView(R.id.app_video_title).setText(text);
    }

    /**
     * Applies one of six display modes to the player and sets the mode label; a mode outside 0 to
     * 5 leaves both unchanged. With showToast the label panel appears for 3 seconds.
     */
    public void setAspectRatio(int mode, boolean showToast) {
        // Sizes come from the window's decor view, which reports 0 by 0 before layout.
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        LinearLayout linearLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView modeName = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case 0:
                modeName.setText("Best fit");
                // No forced ratio and scale 0 let VLC fit the whole video inside the window.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: {
                final Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                // The early return also skips showing the label panel.
                if (vtrack == null) return;
                // A LeftBottom or RightTop orientation means the picture is turned a quarter turn,
                // so its width and height are swapped.
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                float ar;
                int vw, vh;
                if (videoSwapped) {
                    vw = vtrack.height;
                    vh = vtrack.width;
                } else {
                    vw = vtrack.width;
                    vh = vtrack.height;
                }
                if (vtrack.sarNum != vtrack.sarDen) /* Width has to be adjusted for anamorphic stream */
                    vw = vtrack.sarNum * vw / vtrack.sarDen;
                // Scales to cover the window: if the window is relatively wider, widths are
                // matched and height is cropped, else heights are matched. E.g. a 1920x1080 window
                // and 720x576 square-pixel video: 1.78 >= 1.25, so scale = 1920 / 720 = 2.67 and
                // the 576 rows become 1536, cropped to 1080.
                if ((float) width / height >= (float) vw / vh) ar = (float) width / vw;
                else ar = (float) height / vh;
                modeName.setText("Fill");
                mediaPlayer.setScale(ar);
                mediaPlayer.setAspectRatio(null);
                break;
            }
            case 2: {
                final Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                if (vtrack == null) return;
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                modeName.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Forces the window's own ratio, e.g. "1920:1080", so the picture is stretched to
                // fill it, with the sides swapped for rotated video.
                mediaPlayer.setAspectRatio(videoSwapped ? "" + height + ":" + width : "" + width + ":" + height);
                break;
            }
            case 3:
                modeName.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                modeName.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                modeName.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break;
        }
        if (showToast) {
            linearLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    linearLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Chaining helper: findView stores the looked-up view as the target for the calls that follow,
     * and each setter does nothing when the id is not found. Because the target lives in a field,
     * every chain must start with findView.
     */
    class ViewWrapper {
        private final Activity activity;
        private View view;

        public ViewWrapper(Activity activity) {
            this.activity = activity;
        }

        public ViewWrapper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewWrapper findView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewWrapper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewWrapper requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewWrapper setImage(int resId) {
            // instanceof is false for null, so no separate null check is needed.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public ViewWrapper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewWrapper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewWrapper setInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException.
     */
    public void setFullscreen(Boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    // Show the controls
    public void showControls(int duration) {

        LinearLayout llContentPage = activity.findViewById(R.id.ll_layout_to_hide_1);

        // The bars appear only when the content panel is GONE; INVISIBLE does not count.
        if (llContentPage.getVisibility() == View.GONE) {
            viewWrapper.findView(R.id.app_video_top_box).show();
            viewWrapper.findView(R.id.controls).show();
            viewWrapper.findView(R.id.ll_seekbar_time).show();
        }
        if (!timeVisible) {
            setTimeVisible(true);
        }
        if (!fullscreenShown) {
            viewWrapper.findView(R.id.app_video_fullscreen).show();
        }

        ListView listView = activity.findViewById(R.id.lv_ch);
        EditText ettext = activity.findViewById(R.id.et_search);
        LinearLayout llCategory = activity.findViewById(R.id.ll_categories_view);

        // The channel list and category panel are shown and the list takes focus whichever branch
        // ran above.
        listView.setVisibility(View.VISIBLE);
        listView.setFocusable(true);
        listView.requestFocus();
        llCategory.setVisibility(View.VISIBLE);
        // hideControlsNow runs after the given duration and clears this and every other pending
        // hideHandler callback.
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, duration);
        updatePlayButton();
    }


    /**
     * Also cancels every callback queued on hideHandler, including the auto-hide posted by
     * showControls.
     */
    public void hideControlsNow() {
        viewWrapper.findView(R.id.app_video_top_box).hide();
        viewWrapper.findView(R.id.controls).hide();
        viewWrapper.findView(R.id.ll_seekbar_time).hide();

        controlsVisible = false;

        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Each call starts over: the previous LibVLC, player and any pending retry are released before
     * new ones are built.
     */
    public void startPlayback(String url, int streamId, String streamExt, boolean fullscreen) {
        release();
        viewWrapper.findView(R.id.sfView).show();

        try {
            this.streamId = streamId;
            this.extension = streamExt;
            this.url = url;
            this.fullscreen = fullscreen;

            // Create LibVLC
            ArrayList<String> options = new ArrayList<>();
            // RTSP over TCP, automatic HTTP reconnect and a 2000 ms network cache.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=" + 2000);
            libVlc = new LibVLC(activity, options);
            screenHolder.setKeepScreenOn(true);

            // Create media player
            mediaPlayer = new MediaPlayer(libVlc);

            // The same listener instance is set on every new MediaPlayer.
            mediaPlayer.setEventListener(eventListener);

            // Set up video output
            surfaceHolder = subtitleSurface.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            // Draws the subtitle surface above the video surface.
            subtitleSurface.setZOrderMediaOverlay(true);
            // This later TRANSLUCENT call replaces the RGBA_8888 format, leaving a see-through
            // subtitle layer.
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            // surfaceCallback passes later size changes of this surface to vlcOut.
            surfaceHolder.addCallback(surfaceCallback);

            vlcOut = mediaPlayer.getVLCVout();
            vlcOut.setVideoView(videoSurface);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The surface may not be laid out yet and report 0 here; surfaceChanged supplies the
            // later size.
            vlcOut.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayer", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayer", "sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);
            vlcOut.setSubtitlesView(subtitleSurface);
            vlcOut.addCallback(this);

            // Views and window size are set before attachViews binds them to the new player.
            vlcOut.attachViews();

            // Used by GestureListener to split the screen into left and right halves.
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayer", "swidthHHHH: " + screenWidth);

            // Initialize volume/brightness variables
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // A new detector and touch listener are installed on every start.
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupGestures();


            // Begin playback if not empty
            if (!this.url.equals("")) {
                // Skipped for an empty URL, leaving the player built without media.
                playStream(this.url, this.streamId, this.extension);
            }
        } catch (Exception e) {
            // Any exception from setup or playStream lands here: the rest of the try block is
            // skipped and the failure is logged and shown as a toast.
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(),
                    "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayer", "Error creating player");
        }

        startHandler = new Handler();
        startRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        startHandler.postDelayed(startRunnable, 3000);
    }

    /**
     * Does nothing unless startPlayback created LibVLC. The address is url + id + "." + extension,
     * e.g. base "live/", id 42 and "ts" give "live/42.ts".
     */
    private void playStream(String url, int streamId, String streamExt) {
        if (libVlc != null) {
            Media streamMedia = new Media(libVlc, Uri.parse(url + streamId + "." + streamExt));
            mediaPlayer.setMedia(streamMedia);
            streamMedia.release();

            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);

            // The saved aspect mode defaults to 3 (16:9) and is applied before play starts and
            // again on the Playing event.
            aspectMode = loginPrefs.getInt("aspect_ratio",3);
            setAspectRatio(aspectMode, false);
            mediaPlayer.play();

        }
    }

    /**
     * Registered on the subtitle surface's holder; while a player exists, each size change of that
     * surface is forwarded as VLC's window size.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcOut.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Hide the system bars in sticky immersive mode.
        videoSurface.setSystemUiVisibility(
                 View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Returns the value last given to setPosition, not a position read from the player.
     */
    public int getPosition() {
        return position;
    }
    public void setPosition(int pos) {
        position = pos;
    }

    public void setTimeVisible(boolean visible) {
        viewWrapper.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewWrapper.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewWrapper.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels a pending retry, then, only when LibVLC exists, stops playback, detaches the views
     * and frees player and LibVLC; libVlc is nulled so a second call skips this block and
     * playStream does nothing.
     */
    public void release() {
        uiHandler.removeCallbacks(retryRunnable);
        if (libVlc != null) {
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            // Views are detached before the player is released.
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Drops any pending auto-hide so the controls stay until hidden explicitly.
     */
    public void cancelHideTimer() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * absId is a track id as listed in audioTracks; no preference is updated here.
     */
    public void setAudioTrack(int absId) {
        mediaPlayer.setAudioTrack(absId);
    }

    public void setSubtitleTrack(int absId) {
        // The subtitle surface is made visible before switching, so a chosen track can be seen.
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(absId);
    }

    /**
     * Counts retries run since the last Playing or TimeChanged event.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    public boolean retrying = false;
    /**
     * Kept so release can remove a retry still waiting on uiHandler.
     */
    private Runnable retryRunnable;

    /**
     * Created once with the instance and set on each new MediaPlayer in startPlayback.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Cycles the mode through 0 to 5, saves it under aspect_ratio so the next playStream uses it,
     * and applies it with the label panel shown; e.g. mode 5 becomes 6, which wraps to 0, Best
     * fit.
     */
    public void toggleAspectRatio() {
        aspectMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        prefsEditor = loginPrefs.edit();
        if (aspectMode == 6) {
            aspectMode = 0;
        }

        prefsEditor.putInt("aspect_ratio", aspectMode);
        prefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }
}
