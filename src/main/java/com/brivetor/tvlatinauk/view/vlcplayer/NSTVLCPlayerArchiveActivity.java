/*
 * Plays a timeshift archive stream through VlcVideoPlayer and drives its on-screen controls from
 * touch clicks and TV remote keys. onCreate reads the login and format settings and the intent
 * extras, builds the timeshift URL and creates the player. onResume starts playback, and onStop
 * stores the current time and releases the player. Every control action runs the same
 * cancel-show-schedule sequence on controlsHandler, so the controls stay visible for 7 seconds
 * after the last input. Rewind and fast-forward presses add up in seekOffset and are applied once,
 * a second after the last press, while a popup switches audio and subtitle tracks and shifts their
 * delays.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.database.FavouritesStore;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Registers itself as the click listener for every control button and as the file chooser
 * callback; the surface and navigation callbacks it implements have empty or default bodies here.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    /**
     * Pending seek in milliseconds: each rewind press subtracts 10000 and each fast-forward press
     * adds 10000, and the delayed seek task reads it and then sets it back to 0. Example: three
     * fast-forward presses within a second give 30000, shown as +30s.
     */
    private int seekOffset = 0; // Seek offset accumulated
    ChannelDatabase streamClient;
    RecyclerView recyclerView;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText, noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    SeekBar seekBar;
    LinearLayout statusLayout;
    TextView statusText;
    SurfaceView videoSurface, subtitleSurface;
    SurfaceHolder surfaceHolder;
    VlcVideoPlayer player;
    TextView displayText, noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;

    /**
     * All four are created in onCreate on the UI thread. controlsHandler holds only the auto-hide
     * task, seekHandler the pending seek and seekOverlayHandler the overlay-hide task, so
     * removeCallbacksAndMessages(null) on one of them resets that timer alone.
     */
    Handler handler, controlsHandler, seekOverlayHandler, seekHandler;

    /**
     * Each preference file is opened under the same name as the single key read from or written to
     * it, for example currentAudioTrack inside currentAudioTrack.
     */
    private SharedPreferences loginPrefs, loginPrefsAlt, allowedFormatPrefs, currentVideoPrefs, videoPositionPrefs, subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor currentVideoEditor, videoPositionEditor, subtitleTrackEditor, audioTrackEditor, audioDelayEditor, subtitleDelayEditor;
    private static SharedPreferences timeFormatPrefs;
    private SimpleDateFormat timeFormat;

    private int videoNum = 0;
    private String allowedFormat = "", stopTime = "", streamUrl = "";
    /**
     * Result of ToastHelper.prepareStreamUrl on streamUrl; onResume hands this value, not
     * streamUrl, to player.play.
     */
    public String processedUrl;

    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;

    TextView seekOverlayText;
    LinearLayout seekOverlay;
    public boolean controlsShown = true;
    public long controlsHideDelay = 2500L;
    public boolean subtitlesEnabled = true;
    /**
     * Passed to player.play in onResume and to setAutoStart in restartPlayback; this class never
     * assigns it again.
     */
    public boolean resumeOnStart  = true;
    public boolean seekInProgress = false;
    public boolean autoPlay = true;
    boolean subtitleOpen  = false;
    public RelativeLayout middleLayout;
    public int openedStreamId;

    public Context context;
    ProgressBar progressBar;
    private FavouritesStore streamRepository;
    /**
     * Recreated each time the track popup opens; the delayed dismiss tasks and the outside-tap
     * listener dismiss whichever popup this field holds when they run.
     */
    private PopupWindow subtitlePopup;
    /**
     * Holds the last playback time under the key currentSeekTime: onCreate writes 0 and onStop
     * writes mediaPlayer.getTime().
     */
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;

    /**
     * Builds and shows a full-screen popup that lists the player's subtitle (spu) and audio tracks
     * as radio buttons, with 50 ms delay steppers and a browse button. It returns at once unless a
     * media player exists and is playing, so the track arrays are only read during playback.
     */
    @SuppressLint("ResourceType")
    private void showTrackSelectionPopup(Context context) {
        if (player == null || player.mediaPlayer == null || !player.mediaPlayer.isPlaying()) {
            return;
        }

        // When parentGroup is found in the activity layout, LayoutInflater attaches the inflated
        // layout to it and returns parentGroup itself. When findViewById returns null, it returns
        // the inflated layout's own root. The lookups below search whichever view comes back.
        RadioGroup parentGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View customView = layoutInflater.inflate(R.layout.subtitle_layout, parentGroup);
        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(customView);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup receives key events, so the D-pad moves between the radio buttons and
        // steppers instead of the activity's controls.
        subtitlePopup.setFocusable(true);
        // However the popup closes, player.hideSystemUi runs again afterwards.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    player.hideSystemUi();
                }
            }
        });

        final RelativeLayout layout = customView.findViewById(R.id.rl_subtitle_layout);
        final RadioGroup subtitleRadioGroup = customView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup audioRadioGroup = customView.findViewById(R.id.audio_radio_group);
        noAudioTrackText = customView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = customView.findViewById(R.id.tv_no_subtitle_track);

        audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
        audioDelayText = customView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);

        subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);

        browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);
        // The saved choices are strings holding a track id; each is compared with
        // String.valueOf(id) to pre-check the matching button.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitle = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentTrack = audioTrackPrefs.getString("currentAudioTrack", "");
        boolean hasSubtitle = false;
        boolean hasAudioTrack = false;
        // One radio button is added per subtitle track every time the popup opens. A track id of
        // -1 gets the view id 111111 instead, because -1 equals View.NO_ID; the subtitle listener
        // turns 111111 back into -1.
        if (player != null && player.spuTracks != null && player.spuTracks.length > 0) {
            for (int i = 0; i < player.spuTracks.length; i++) {
                hasSubtitle = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(player.spuTracks[i].name);
                radioButton.setId(player.spuTracks[i].id == -1 ? 111111 : player.spuTracks[i].id);
                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);
                // Enlarges the button while it has focus, so the D-pad position is visible on a
                // TV.
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                // setChecked runs before the group's listener is attached further down, so
                // restoring the saved choice neither writes preferences nor switches tracks.
                if (currentSubtitle != null && currentSubtitle.equals(String.valueOf(player.spuTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                subtitleRadioGroup.addView(radioButton);
            }
        }
        if (player != null && player.audioTracks != null && player.audioTracks.length > 0) {
            for (int i = 0; i < player.audioTracks.length; i++) {
                hasAudioTrack = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(player.audioTracks[i].name);
                // Audio uses its own value, 1111111, for a track id of -1, and the audio listener
                // decodes only that value back to -1.
                radioButton.setId(player.audioTracks[i].id == -1 ? 1111111 : player.audioTracks[i].id);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if (currentTrack != null && currentTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                    radioButton.setChecked(true);
                }
                audioRadioGroup.addView(radioButton);
            }
        }
        // Each "no track" label shows only when the matching track array was null or empty, since
        // the flags are set only inside the loops.
        if (!hasSubtitle) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }
        if (!hasAudioTrack) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }
        // Both labels are filled from the player's current delays before the steppers are wired;
        // updateDelayLabel also rewrites the stored delay values each time.
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");
        // Each stepper press moves the delay by 50000 microseconds, which the label shows as 50
        // ms.
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(50_000L);
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(-50_000L);
            }
        });
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(50_000L);
            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(-50_000L);
            }
        });

        // Picking a subtitle saves its id, applies it to the player and closes the popup 500 ms
        // later through a new Handler on the UI thread.
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    player.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    player.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });
        // Same flow as subtitles, using the audio preference file and player.setAudioTrack.
        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    player.setAudioTrack(-1);
                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    player.setAudioTrack(checkedId);
                }

                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });
        // A tap on the popup's root layout closes it, so any area outside the track lists acts as
        // a close button.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileChooser();
            }
        });
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Shown with zero offsets and MATCH_PARENT width and height, so it covers the window; the
        // delay steppers and groups are already wired at this point.
        subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Refreshes one delay label from the media player and stores the raw value. libVLC delays are
     * in microseconds: the label divides by 1000 to show milliseconds, while the preference keeps
     * the microsecond figure as a string. Example: getAudioDelay() of 150000 is stored as "150000"
     * and shown as "150 ms". Any other label shows "0 ms" on both without touching the player. The
     * text views exist only after showTrackSelectionPopup has run.
     */
    private void updateDelayLabel(String label) {
        if (label.equals("audio")) {
            // Long division truncates toward zero, so a delay of -49999 microseconds is shown as
            // "-49 ms".
            String delayMs = "" + player.mediaPlayer.getAudioDelay() / 1000L;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", (String.valueOf(player.mediaPlayer.getAudioDelay())));
            audioDelayEditor.apply();
            audioDelayText.setText(delayMs + " ms");
        } else if (label.equals("subtitle")) {
            String delayMs = "" + player.mediaPlayer.getSpuDelay() / 1000L;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", (String.valueOf(player.mediaPlayer.getSpuDelay())));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(delayMs + " ms");
        } else {
            String delayMs = "" + "0 ms";
            subtitleDelayText.setText(delayMs);
            audioDelayText.setText(delayMs);

        }
    }

    /**
     * Posts hideControls for 7000 ms later. Callers run cancelControlsHide first, so only one hide
     * task is pending and the 7 seconds count from the latest input.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000L);
    }

    /**
     * Clears every pending task on controlsHandler, which in this class only ever holds the hide
     * task.
     */
    private void cancelControlsHide() {
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Swaps the two buttons so only the action available next is visible; callers then move focus
     * to the one shown.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds deltaUs microseconds to the current audio delay and refreshes the label. Example: 0
     * followed by two presses of -50000 gives -100000, shown as -100 ms. It needs the popup's
     * views, because updateDelayLabel writes audioDelayText.
     */
    public void shiftAudioDelay(long deltaUs) {
        long current = player.mediaPlayer.getAudioDelay();
        long newDelay = current + deltaUs;
        player.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio"); // Apka delay dikhane ka method
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Returns true when reading external storage is allowed. From API 23 it checks the runtime
     * grant; if the grant is missing it requests READ_EXTERNAL_STORAGE with request code 1 and
     * returns false straight away, so the caller must not go on in that call.
     */
    public boolean checkStoragePermission() {
        boolean isStroragePermissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isStroragePermissionGranted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                isStroragePermissionGranted = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isStroragePermissionGranted = true;
        }
        return isStroragePermissionGranted;
    }

    /**
     * Makes the top bar, the button row and the seek bar time row visible together. hideControls
     * mirrors it, and onBackPressed and the Enter key read the top box's visibility as the shown
     * state.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Animates its view to 107% size when focus arrives and back to 100% when focus leaves, over
     * 150 ms on each axis. It scales the view given to the constructor, which callers pass as the
     * same view it listens on.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View view) {
            super();
            focusedView = view;
        }

        private void animateScaleX(float scale) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(focusedView, "scaleX", scale);
            animation.setDuration(150); // Set the duration of the scaling animation
            animation.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(focusedView, "scaleY", scale);
            animation.setDuration(150); // Set the duration of the scaling animation
            animation.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            // The scaleX and scaleY animations start at the same moment, so the view grows evenly.
            if (hasFocus) {
                Log.e("id is", "" + focusedView.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Subtitle counterpart of shiftAudioDelay: it adds deltaUs to the spu delay and refreshes
     * subtitleDelayText, which also needs the popup to have been shown.
     */
    public void shiftSubtitleDelay(long deltaUs) {
        long current = player.mediaPlayer.getSpuDelay();
        long newDelay = current + deltaUs;
        player.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle"); // Apka delay dikhane ka method
    }

    /**
     * Hides the same three views that showControls shows; the pending hide task calls this after 7
     * seconds.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens the chooser at the external storage root only when checkStoragePermission returns
     * true. If the grant is missing, the first tap only sends the permission request, and the user
     * must tap browse again after granting. The chosen file arrives in onFileSelection through
     * this activity's FileCallback.
     */
    public void openFileChooser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);
        }
    }

    /**
     * Puts the screen back into its playing layout. It hides the system UI, stretches the video
     * surface to fill its FrameLayout, hides the settings panel and applies resumeOnStart as
     * auto-start. It then restarts the 7-second controls timer with the controls shown.
     */
    public void restartPlayback() {
        player.hideSystemUi();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams svp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(svp);


        settingsLayout.setVisibility(View.GONE);
        player.setAutoStart(resumeOnStart);
        cancelControlsHide();
        showControls();
        scheduleControlsHide();
        // Focus goes to pause while playing and to play otherwise, so the remote's centre key acts
        // on the button that is shown.
        if (player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * The first Back only hides visible controls. A second Back, with the top box gone, finishes
     * through the base class and plays the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Shared handler for every control button. Most buttons act only when the controls row is
     * already visible. When it is hidden, the first click only shows the controls and restarts
     * their timer, so a remote press on a button the user can't see doesn't change playback.
     * Previous and next only restart the timer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // After play starts, the view swaps to the pause button and focus moves there,
                    // so pressing the centre key again pauses.
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // Previous and next restart the controls timer without changing playback; channel and
            // D-pad keys reach them through performClick.
            case R.id.exo_prev:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    showTrackSelectionPopup(context);
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            case R.id.exo_next:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // A seek is queued only while playing. Each press clears both seek handlers,
                    // so quick repeated presses add to one offset and the overlay stays up until
                    // the seek is applied.
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null); // Remove previous tasks
                        seekOverlayHandler.removeCallbacksAndMessages(null); // Keep this press's offset and overlay
                        // Offsets are shown in whole seconds, with a + sign only when positive:
                        // -10000 shows as -10s and 0 as 0s.
                        seekOffset -= 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        // One second after the last press, the total offset is applied once. The
                        // bar's progress and the offset are added in seconds and divided by the
                        // bar's max to get the 0 to 1 fraction that setPosition takes. Example:
                        // progress 600, max 3600 and two presses giving -20000 make 600 - 20 =
                        // 580, so the position is 580/3600 ≈ 0.161. A sum of 0 or less seeks to
                        // the start.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int seekTime = player.seekBar.getProgress();
                                int seconds = seekTime + (seekOffset / 1000);

                                if (seconds > 0) {
                                    float pos = (float) seconds / player.seekBar.getMax();
                                    player.mediaPlayer.setPosition(pos);
                                } else {
                                    player.mediaPlayer.setPosition(0);
                                }
                                seekOffset = 0; // Applied: the next press starts from zero

                                // Reset offset and hide overlay after a few seconds
                                seekOverlayHandler.removeCallbacksAndMessages(null);
                                // The overlay disappears 3000 ms after the seek is applied, unless
                                // another press clears this task first.
                                seekOverlayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000); // Overlay hides 3 seconds after last seek

                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Works like rewind, with the offset raised by 10000 per press. Both buttons
                    // share seekOffset and seekHandler, so mixed presses net out: two forward and
                    // one back within a second give +10s.
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null); // Remove previous tasks
                        seekOverlayHandler.removeCallbacksAndMessages(null); // Keep this press's offset and overlay
                        seekOffset += 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + (seekOffset / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int seekTime = player.seekBar.getProgress();
                                int seconds = seekTime + (seekOffset / 1000);

                                if (seconds > 0) {
                                    float pos = (float) seconds / player.seekBar.getMax();
                                    player.mediaPlayer.setPosition(pos);
                                } else {
                                    player.mediaPlayer.setPosition(0);
                                }
                                seekOffset = 0; // Applied: the next press starts from zero

                                // Reset offset and hide overlay after a few seconds
                                seekOverlayHandler.removeCallbacksAndMessages(null);
                                seekOverlayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffset = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000); // Overlay hides 3 seconds after last seek

                            }
                        }, 1000);
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            // Shows or hides the app bar directly, without the visibility check or the controls
            // timer that the other buttons use.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;

            // Cycles the player's aspect ratio, but only while playing and only once the controls
            // are visible.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the archive player for one programme; the intent supplies the stream id, programme
     * number, title and timeshift times.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so requestWindowFeature comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        currentVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        currentVideoEditor = currentVideoPrefs.edit();
        videoPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        videoPositionEditor = videoPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        String serverProtocol = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // OPENED_STREAM_ID and VIDEO_NUM default to 0. A missing string extra is null, and string
        // concatenation then writes "null" into the URL or the title.
        int streamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String streamtype = getIntent().getStringExtra("STREAM_TYPE");
        String streamName = getIntent().getStringExtra("VIDEO_TITLE");
        String startTime = getIntent().getStringExtra("STREAM_START_TIME");
        stopTime = getIntent().getStringExtra("STREAM_STOP_TIME");
        streamUrl = "http://" + serverProtocol + ":" + serverPort + "/timeshift/" +
                username + "/" +
                password + "/" +
                stopTime + "/" +
                startTime + "/";
        // The player is later given processedUrl; streamUrl itself is not passed to it.
        processedUrl = ToastHelper.prepareStreamUrl(streamUrl);
        streamClient = new ChannelDatabase(this);
        streamRepository = new FavouritesStore(context);
        // The handlers are created here, before any click or key can post to them.
        handler = new Handler();
        controlsHandler = new Handler();
        seekOverlayHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        // The player is built only after the views it takes have been looked up: the video surface
        // and its holder, the text display, the seek bar and the subtitle surface.
        surfaceHolder = videoSurface.getHolder();
        player = new VlcVideoPlayer(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();
        // The SimpleDateFormat pattern comes from the stored timeFormat setting.
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatSetting = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatSetting);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);

        // Each button is wired only if it exists in nst_vlc_player_vod, so a missing button leaves
        // its field null.
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }

        rewButton = findViewById(R.id.exo_rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }

        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }

        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }

        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }

        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);
        openedStreamId = streamId;
        // The title joins the programme number and name, for example "3 - News".
        player.setTitle(videoNum + " - " + streamName);

        // Initialize SharedPreferences for seek time
        seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        // Reset seek position to start (0 milliseconds)
        seekTimeEditor.putString("currentSeekTime", String.valueOf(0));
        seekTimeEditor.apply();

    }


    /**
     * Releases the player after the base class has finished its teardown, if a player was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }


    /**
     * Channel up and down are handled on key down. They show the controls and then forward to the
     * next and previous buttons through performClick, which in onClick only restart the timer. All
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        int pressCount = event.getRepeatCount();
        int Action = event.getAction();
        handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                // showControls runs before performClick, so onClick sees the controls row as
                // visible.
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Most remote keys act on release. firstPress is true when the event's repeat count is 0, and
     * it guards play, pause and stop so a held key doesn't toggle over and over. Left and right
     * only restart the hide timer and return true, so D-pad focus moves are still handled by the
     * focused views.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        boolean firstPress;
        int pressCount = event.getRepeatCount();
        // A repeat count of 0 marks the first event of a press; held keys report 1, 2 and so on.
        if (pressCount == 0) {
            firstPress = true;
        } else {
            firstPress = false;
        }
        handled = true;
        switch (keyCode) {

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Pause acts only on a first press while playing, then swaps to the play button
                // and focuses it.
                if (firstPress && player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (firstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            // D-pad up and down step to the next and previous buttons the same way as the channel
            // keys.
            case KeyEvent.KEYCODE_DPAD_UP: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
            }
            break;
            // Left and right don't show the controls; they only reset the hide timer if the
            // controls are already shown.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                if (firstPress) {
                    if (player.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }
            }
            break;
            // The controls are shown before the click, so onClick queues a 10-second step on the
            // very first key press instead of only showing the controls. It reuses the same
            // accumulated seek as the on-screen buttons.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
            }
            break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // Playback starts only on a first press while paused. Every other case goes to the
            // pause branch, including a repeat while paused.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                if (firstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
            }
            break;
            // Centre and Enter toggle the controls: they hide them when the top box is visible,
            // and otherwise show them and focus the button that matches the playback state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Returning false tells the navigation view not to show the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts playback each time the activity comes back to the foreground, passing the processed
     * URL, stream id, allowed format, auto-start flag and stop time. The player's resume and retry
     * fields are then reset. The controls are hidden, and restartPlayback shows them again with a
     * fresh timer and focus.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.hideSystemUi();

            player.play(processedUrl, openedStreamId, allowedFormat, resumeOnStart, stopTime);
            player.resumeSeekPending = true;
            player.durationApplied = false;
            player.retryAttempts = 0;
            player.resumeSeek = false;
            hideControls();
            restartPlayback();
        }
    }

    /**
     * Saves the player's current time as a string under currentSeekTime, then releases the player;
     * a new onCreate resets this value to 0. super.onStop runs last.
     */
    @Override
    protected void onStop() {
        if (player != null) {
            long position = player.mediaPlayer.getTime();
            // Save the current playback position in SharedPreferences
            seekTimePrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(position));
            seekTimeEditor.apply();
            player.release();
        }
        super.onStop();
    }

    /**
     * No surface handling takes place in these three callbacks.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Switches a view between VISIBLE and GONE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            // If the view is currently gone, show it
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            // If the view is currently visible, hide it
            view.setVisibility(View.GONE);
        }
    }
}
