/*
 * Plays the recording files returned by ToastHelper.listRecordingFiles() full screen through a
 * VlcVideoPlayer2, driven by on-screen buttons, remote keys and a popup for tracks and delays.
 * onCreate looks up the views, builds the player and loads the file list. onResume then opens the
 * entry at currentIndex, or shows a no-channel message, and enters full screen, while onStop saves
 * the playback time and releases the player. Most key handlers route into onClick through
 * performClick, and most control actions restart a 7 s hide timer on hideHandler. Next and
 * previous switches keep currentIndex and currentPath in step and rebuild the player 1500 ms later
 * on switchHandler, while seek presses add up in seekOffsetMs until seekHandler applies them.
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
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the one click listener for all player buttons (onClick switches on the view ID) and as
 * the result callback for the file chooser that openFileBrowser opens.
 */
public class NSTVLCPlayerRecordingActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    SurfaceView videoSurface;
    TextView displayText;
    SurfaceHolder surfaceHolder;
    SurfaceView subtitleSurface;
    ProgressBar progressBar, loaderBar;
    RecyclerView recyclerView;
    LinearLayout statusLayout, seekOverlay;
    TextView statusText, seekOverlayText, noStreamText,noRecordText;
    private PopupWindow subtitlePopup;
    Button browseSubtitleButton;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    public View playButton, pauseButton, ffwdButton, rewButton, nextButton, prevButton, listButton, subtitleButton,
            audioButton, aspectButton;
    View audioDelayPlus,
            audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    RelativeLayout settingsLayout, skyLayout;
    public RelativeLayout middleLayout;
    SeekBar seekBar;
    TextView noAudioTrackText, noSubtitleTrackText, audioDelayText, subtitleDelayText;
    /**
     * Built once in onCreate. Most methods below dereference vlcPlayer.mediaPlayer directly, so
     * they rely on that construction having run.
     */
    VlcVideoPlayer2 vlcPlayer;
    private SimpleDateFormat dateFormat;
    private static SharedPreferences timeFormatPrefs;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsAlt;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences playingPositionPrefs;
    public Context context;
    private SharedPreferences.Editor playingPositionEditor;
    private ArrayList<Category> channelList;
    private ArrayList<LiveCategory> itemList;
    private ArrayList<LiveCategory> favouriteList;
    /**
     * The playlist whose indices currentIndex and the player's position refer to. Once loadFiles
     * finds at least one file, this is the same list object as scannedFiles; otherwise it stays
     * the empty list made in onCreate.
     */
    private ArrayList<File> fileList;
    private ArrayList<LiveCategory> recordList;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekPrefsEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences allowedFormatPrefs;
    /**
     * Absolute path that the next initPlayer call opens. It starts as the VIDEO_PATH intent extra
     * and is replaced on each next or previous switch.
     */
    public String currentPath;
    ChannelDatabase channelDatabase;

    // Handlers for switching items, auto-hiding controls and seeking
    Handler switchHandler,hideHandler,seekHandler,seekResetHandler;
    public boolean resetSeekOnExit = true;
    public long seekStepMs = 2500;
    public boolean autoPlay = true;
    /**
     * Passed to both initPlayer and setStartPaused, so it decides the paused or playing state for
     * every media the activity opens.
     */
    public boolean startPaused = true;
    /**
     * Raised on each next or previous switch, before the delayed rebuild runs.
     */
    public boolean switchingTrack = false;
    public boolean controlsShown = true;
    boolean surfaceReady = false;
    /**
     * Pending seek in milliseconds, built up in 10000 steps by fast-forward and rewind presses and
     * applied once presses stop for 1 s. For example, ffwd, ffwd, rew within a second leaves
     * +10000.
     */
    private int seekOffsetMs = 0;

    /**
     * Index into fileList that onResume plays. It comes from the VIDEO_NUM extra (default 0) and
     * is updated on each switch, so a resume reopens the file chosen last.
     */
    private int currentIndex = 0;
    /**
     * Collects the files loadFiles appends. It is never cleared, so a second loadFiles call would
     * add the same files again.
     */
    ArrayList<File> scannedFiles = new ArrayList<>();
    public LinearLayout seekTimeLayout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // Receives the file picked in the chooser that openFileBrowser shows; the tag read here is
        // the one set on that builder.
        final Object tag = dialog.getTag();
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }


    /**
     * Builds a full-screen popup listing the player's audio and subtitle tracks as radio buttons,
     * plus buttons for audio and subtitle delay. It does nothing unless media is currently
     * playing. A choice is applied to vlcPlayer and saved under "currentSubtitleTrack" or
     * "currentAudioTrack", which is how the matching button is pre-checked the next time the popup
     * opens.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context context) {
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
            RadioGroup subGroup = findViewById(R.id.subtitle_radio_group);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View view = layoutInflater.inflate(R.layout.subtitle_layout, subGroup);
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(view);
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable lets D-pad and back keys reach the popup's own buttons instead of the
            // player controls behind it.
            subtitlePopup.setFocusable(true);
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (vlcPlayer != null) {
                        // Hides the system UI again whenever the popup closes, however it was
                        // dismissed.
                        vlcPlayer.hideSystemUi();
                    }
                }
            });

            RelativeLayout relative = view.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitleRadioGroup = view.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioRadioGroup = view.findViewById(R.id.audio_radio_group);
            noAudioTrackText = view.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = view.findViewById(R.id.tv_no_subtitle_track);

            audioDelayPlus = view.findViewById(R.id.audio_delay_plus);
            audioDelayText = view.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = view.findViewById(R.id.audio_delay_minus);

            subtitleDelayPlus = view.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = view.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = view.findViewById(R.id.subtitle_delay_minus);

            browseSubtitleButton = view.findViewById(R.id.bt_browse_subtitle);

            // Saved selections are strings. The default "" equals no track ID, so on first use no
            // button starts checked.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            String subtitleTrackID = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            String audioTrackID = audioTrackPrefs.getString("currentAudioTrack", "");
            boolean hasSubtitle = false, hasAudio = false;
            if (vlcPlayer != null && vlcPlayer.subtitleTracks != null && vlcPlayer.subtitleTracks.length > 0) {
                for (int i = 0; i < vlcPlayer.subtitleTracks.length; i++) {
                    // hasSubtitle becomes true as soon as one subtitle button is added. While it
                    // stays false, the "no subtitle track" text is shown below.
                    hasSubtitle = true;
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(vlcPlayer.subtitleTracks[i].name);

                    //for disabling subtitle
                    if (vlcPlayer.subtitleTracks[i].id == -1) {
                        // -1 is View.NO_ID and cannot act as a distinct button ID, so the entry
                        // with id -1 gets 111111. The listener turns 111111 back into -1.
                        radioButton.setId(111111);
                    } else {
                        radioButton.setId(vlcPlayer.subtitleTracks[i].id);
                    }
                    radioButton.setTextSize(18);
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setPadding(20, 10, 0, 0);
                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                    // The saved string is compared with the track's original id, not the button
                    // ID. A saved "2" checks the track whose id is 2, and a saved "-1" checks the
                    // 111111 entry.
                    if (subtitleTrackID != null && subtitleTrackID.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                    subtitleRadioGroup.addView(radioButton);
                }
            }

            if (vlcPlayer != null && vlcPlayer.audioTracks != null && vlcPlayer.audioTracks.length > 0) {
                for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                    // hasAudio becomes true once any audio button is added, which hides the "no
                    // audio track" text.
                    hasAudio = true;
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(vlcPlayer.audioTracks[i].name);
                    if (vlcPlayer.audioTracks[i].id == -1) {
                        // Audio uses 1111111 for its id -1 entry, which differs from the subtitle
                        // value. The audio listener checks for exactly this number.
                        radioButton.setId(1111111);
                    } else {
                        radioButton.setId(vlcPlayer.audioTracks[i].id);
                    }
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setTextSize(18);
                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                    if (audioTrackID != null && audioTrackID.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                    audioRadioGroup.addView(radioButton);
                }
            }

            // Each group shows its "no track" text only when its loop added no buttons, which
            // happens when the track array is null or empty.
            if (!hasSubtitle) {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noSubtitleTrackText != null) {
                    noSubtitleTrackText.setVisibility(View.GONE);
                }
            }
            if (!hasAudio) {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (noAudioTrackText != null) {
                    noAudioTrackText.setVisibility(View.GONE);
                }
            }

            // Fills both delay labels from the player's current values before any tap. This also
            // rewrites the saved delay prefs.
            updateDelayText("audio");
            updateDelayText("subtitle");
            // Each tap shifts the delay by 50000 raw units. updateDelayText divides by 1000, so
            // one tap shows as a 50 ms change.
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftAudioDelay(+50000);
                }
            });
            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftAudioDelay(-50000);
                }
            });

            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftSubtitleDelay(+50000);
                }
            });

            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shiftSubtitleDelay(-50000);
                }

            });

            // The listeners are attached only after the saved selection was pre-checked, so
            // opening the popup neither re-selects a track nor schedules a dismissal.
            subtitleRadioGroup.setOnCheckedChangeListener(new
                                                                  RadioGroup.OnCheckedChangeListener() {
                                                                      public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                                          // The choice is saved before the player switches
                                                                          // track, so the next popup pre-checks it even if the
                                                                          // switch has no visible effect.
                                                                          subtitleTrackEditor = subtitleTrackPrefs.edit();
                                                                          if (checkedId == 111111) {
                                                                              subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                                                              vlcPlayer.selectSubtitleTrack(-1);
                                                                          } else {
                                                                              subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                                                                              vlcPlayer.selectSubtitleTrack(checkedId);
                                                                          }
                                                                          subtitleTrackEditor.apply();
                                                                          // The popup closes 500 ms after any choice. A new
                                                                          // Handler is made per choice, so several quick
                                                                          // choices each post their own dismissal.
                                                                          Handler handler = new Handler();
                                                                          handler.postDelayed(new Runnable() {
                                                                              public void run() {
                                                                                  subtitlePopup.dismiss();
                                                                              }
                                                                          }, 500);
                                                                      }
                                                                  }
            );

            audioRadioGroup.setOnCheckedChangeListener(new
                                                               RadioGroup.OnCheckedChangeListener() {
                                                                   public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                                       audioTrackEditor = audioTrackPrefs.edit();
                                                                       if (checkedId == 1111111) {
                                                                           audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                                                                           vlcPlayer.selectAudioTrack(-1);
                                                                       } else {
                                                                           audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                                                                           vlcPlayer.selectAudioTrack(checkedId);
                                                                       }
                                                                       audioTrackEditor.apply();
                                                                       Handler handler = new Handler();
                                                                       handler.postDelayed(new Runnable() {
                                                                           public void run() {
                                                                               subtitlePopup.dismiss();
                                                                           }
                                                                       }, 500);
                                                                   }
                                                               }
            );

            // A tap on the popup's background layout closes it without changing any track.
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    subtitlePopup.dismiss();
                }
            });

            // Opens the file chooser, but only once storage read permission is granted. See
            // checkStoragePermission.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFileBrowser();

                }
            });
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Reads the player's current delay, saves the raw value as a string and shows it divided by
     * 1000 with an " ms" suffix. For example, an audio delay of 150000 saves "150000" and shows
     * "150 ms". Integer division drops the remainder, so 1500 shows "1 ms".
     */
    private void updateDelayText(String delayType) {
        if (delayType.equals("audio")) {
            String audioSync;
            audioSync = "" + (vlcPlayer.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioSync = audioSync + " ms";
            audioDelayText.setText(audioSync);
        } else if (delayType.equals("subtitle")) {
            String subtitleSync;
            subtitleSync = "" + (vlcPlayer.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleSync = subtitleSync + " ms";
            subtitleDelayText.setText(subtitleSync);
        } else {
            String subtitleSync;
            subtitleSync = "" + 0;
            subtitleSync = subtitleSync + " ms";
            subtitleDelayText.setText(subtitleSync);
            audioDelayText.setText(subtitleSync);
        }
    }

    /**
     * Most branches first check whether the controls bar is visible. When it is hidden, a click
     * only reveals the controls and restarts the hide timer, so a press from the hidden state
     * performs no action. Key handlers that call performClick show the controls first, so their
     * clicks do act.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    // Cancelling before scheduling restarts the 7 s hide countdown from now.
                    // Without the cancel, a hide posted by an earlier press would still fire on
                    // time.
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Dropping pending switches means rapid presses load only the last chosen
                        // file. setTitle shows the title at once, while the player is rebuilt 1500
                        // ms later.
                        switchHandler.removeCallbacksAndMessages(null);
                        // playPrevious moves the player's position, and getPosition below reads
                        // the new index back. The title, currentIndex and currentPath are then
                        // taken from that same entry.
                        playPrevious();
                        switchingTrack = true;
                        int index = vlcPlayer.getPosition();
                        // The check keeps the index within the list's upper end before get is
                        // called.
                        if (fileList != null && index <= fileList.size() - 1) {
                            String title = fileList.get(index).getName();
                            currentIndex = index;
                            currentPath = fileList.get(index).getAbsolutePath();
                            vlcPlayer.setTitle(title);
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads currentPath when it runs, not when it was
                                    // posted, so it opens the file chosen last. It clears
                                    // pendingSeekRestore, whereas playFile sets it, and resets
                                    // durationKnown, errorCount and retrying for the new media.
                                    vlcPlayer.initPlayer(currentPath, startPaused);
                                    vlcPlayer.pendingSeekRestore = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.errorCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                        }
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // After play the icons swap and focus moves to the now-visible pause button,
                    // so the next centre press pauses.
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseIcon();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Mirrors the play branch: pause, show the play icon and focus it.
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayIcon();
                        playButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Clearing switchHandler before moving makes rapid next presses collapse
                        // into one rebuild, for the file reached by the last press.
                        switchHandler.removeCallbacksAndMessages(null);
                        switchingTrack = true;
                        playNext();
                        int index = vlcPlayer.getPosition();
                        if (fileList != null && index <= fileList.size() - 1) {
                            String title = fileList.get(index).getName();
                            currentIndex = index;
                            currentPath = fileList.get(index).getAbsolutePath();
                            vlcPlayer.setTitle(title);
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    vlcPlayer.initPlayer(currentPath, startPaused);
                                    vlcPlayer.pendingSeekRestore = false;
                                    vlcPlayer.durationKnown = false;
                                    vlcPlayer.errorCount = 0;
                                    vlcPlayer.retrying = false;
                                }
                            }, 1500);

                        }
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Seeking only works while media is playing; while paused, a press only keeps
                    // the controls shown.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        // Both pending runnables are removed before the offset grows, so each
                        // press restarts the 1 s wait. For example, three preses 300 ms apart give
                        // one seek of +30000 about 1 s after the last press.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs = seekOffsetMs + 10000;
                        if (seekOffsetMs > 0) {
                            // The label puts "+" before positive offsets and prints zero or
                            // negative values as they are, using integer seconds. +20000 shows
                            // "+20s" and -10000 shows "-10s".
                            seekOverlayText.setText("+" + seekOffsetMs / 1000+"s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 +"s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is added to the time read when the runnable runs, so
                                // playback that happened during the 1 s wait is kept.
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // seekOffsetMs is cleared once applied and the overlay 3 s after a
                                // seek. A press inside that window starts from zero and keeps the
                                // overlay.
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);

                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Rewind shares seekOffsetMs with fast-forward, so mixed presses net out.
                        // For example, +10000 then -10000 shows "0s" and seeks nowhere.
                        seekOffsetMs = seekOffsetMs - 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000+"s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 +"s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Targets below zero are clamped. At 15000 ms with an offset of
                                // -20000, the sum is -5000, so the time is set to 0.
                                if (vlcPlayer.mediaPlayer.getTime() + seekOffsetMs > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffsetMs);
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOffsetMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);

                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            // The list button toggles the app bar directly, without the visibility check or the
            // hide timer the other buttons use.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // The aspect ratio changes only while playing.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.selectNextAspectRatio();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Uses the context field set in onCreate to inflate and host the popup.
                    showSubtitleMenu(context);
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts a hide 7000 ms from now without removing earlier posts, which is why callers cancel
     * first.
     */
    private void scheduleAutoHide() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Removes every pending callback on hideHandler. In this class that handler only carries hide
     * tasks, so no other work is lost.
     */
    private void cancelAutoHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The three views always change together. onClick tests R.id.controls, while onKeyUp and
     * onBackPressed test app_video_top_box, and both tests agree only because these methods set
     * all three at once.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Only one of play and pause is visible at a time, and the visible one shows the action a
     * press would take.
     */
    private void showPauseIcon() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);

    }

    private void showPlayIcon() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the player's position back one step, wrapping from the first entry to the last. With 4
     * files, 0 becomes 3 and 2 becomes 1. The local currentIndex shadows the field, and the caller
     * updates the field afterwards.
     */
    private void playPrevious() {
        int currentIndex = vlcPlayer.getPosition();
        if (currentIndex == 0) {
            vlcPlayer.setPosition(fileList.size() - 1);
        } else {
            vlcPlayer.setPosition(currentIndex - 1);
        }
    }

    /**
     * Moves forward one step, wrapping from the last entry to the first. With 4 files, 3 becomes
     * 0.
     */
    private void playNext() {
        int currentIndex = vlcPlayer.getPosition();
        if (currentIndex == fileList.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {
            vlcPlayer.setPosition(currentIndex + 1);
        }
    }

    /**
     * Applies the change relative to the current delay, then refreshes the label and saved pref.
     * With a delay of 0, two +50000 taps leave 100000, shown as "100 ms".
     */
    public void shiftAudioDelay(long dDelay) {
        long audioDelay = vlcPlayer.mediaPlayer.getAudioDelay();
        vlcPlayer.mediaPlayer.setAudioDelay(audioDelay + dDelay);
        updateDelayText("audio");
    }

    /**
     * Same relative update as shiftAudioDelay, applied to the subtitle delay.
     */
    public void shiftSubtitleDelay(long dDelay) {
        long subtitleDelay = vlcPlayer.mediaPlayer.getSpuDelay();
        vlcPlayer.mediaPlayer.setSpuDelay(subtitleDelay + dDelay);
        updateDelayText("subtitle");
    }

    /**
     * Stretches the video surface to fill its parent, hides the settings layout and shows the
     * controls with a fresh 7 s timer. Focus goes to whichever of pause or play is the visible
     * button for the current state, so a centre press toggles correctly.
     */
    public void enterFullscreen() {
        vlcPlayer.hideSystemUi();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setStartPaused(startPaused);
        cancelAutoHide();
        showControls();
        scheduleAutoHide();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Looks up the views, builds vlcPlayer, wires the click listeners, loads the file list and
     * resets the saved seek time. Playback itself starts in onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this precedes
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String USERNAME = loginPrefs.getString("username", "");
        String PASSWORD = loginPrefs.getString("password", "");
        String URL_MAIN = loginPrefs.getString("serverUrl", "");
        String PORT_MAIN = loginPrefs.getString("serverPort", "");
        // VIDEO_NUM defaults to 0. currentPath and currentIndex are meant to name the same file,
        // because playFile takes the title from the index but opens the path.
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        currentPath = getIntent().getStringExtra("VIDEO_PATH");
        channelDatabase = new ChannelDatabase(this);
        // Each Handler is created on the main thread and bound to its looper, so every runnable
        // posted below runs on the UI thread and may touch views.
        switchHandler = new Handler();
        hideHandler= new Handler();
        seekResetHandler= new Handler();
        seekHandler=new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText=findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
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
        surfaceHolder = videoSurface.getHolder();


        // The player receives these views, so it has to be built after they are looked up.
        vlcPlayer = new VlcVideoPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        // The pattern comes from the "timeFormat" preference.
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        dateFormat = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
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
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }
        middleLayout=findViewById(R.id.middle);

        channelList = new ArrayList<>();
        fileList = new ArrayList<>();
        itemList = new ArrayList<>();
        favouriteList = new ArrayList<>();
        recordList = new ArrayList<>();

        // Runs before the first onResume, so fileList already holds the recordings when playFile
        // is first called.
        loadFiles();
        // The saved seek time starts at "0" for each new activity. onStop later overwrites it with
        // the real position.
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekPrefsEditor = seekPrefs.edit();
        seekPrefsEditor.putString("currentSeekTime", "0");
        seekPrefsEditor.apply();
    }


    /**
     * Appends each returned file to scannedFiles and points fileList at that list. A null or empty
     * result leaves fileList as the empty list, and onResume then shows the no-channel message.
     */
    public void loadFiles() {
        File files[] = ToastHelper.listRecordingFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                List<File> scannedFilesList = Arrays.asList(files[i]);
                scannedFiles.addAll(scannedFilesList);
                fileList = scannedFiles;
            }
        }
    }

    /**
     * Sets the player's position and title from the list entry, opens currentPath and marks a seek
     * restore as pending before hiding the controls. It needs a non-empty list and a position
     * within it. The title comes from fileList.get(position), while the media comes from
     * currentPath.
     */
    private void playFile(ArrayList<File> fileList, int position) {
        if (fileList != null && fileList.size() > 0) {
            String title = fileList.get(position).getName();
            vlcPlayer.setPosition(position);
            vlcPlayer.setTitle(title);
            vlcPlayer.initPlayer(currentPath, startPaused);
            vlcPlayer.pendingSeekRestore = true;
            vlcPlayer.durationKnown = false;
            vlcPlayer.errorCount = 0;
            vlcPlayer.retrying = false;
            hideControls();
        }
    }

    /**
     * From Android 6.0 storage read is a runtime permission. If it is missing, a request (code 1)
     * is made and false is returned, so the caller does nothing until a later try after the grant.
     * Older versions grant it at install.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Starts the material-dialogs file chooser at the external storage root. The picked file comes
     * back through onFileSelection.
     */
    public void openFileBrowser() {
        File path;

        if (checkStoragePermission()) {
            path = Environment.getExternalStorageDirectory();
            new FileChooserDialog.Builder(context)
                    .initialPath(path.getAbsolutePath())
                    .tag("optional-identifier")
                    .show(NSTVLCPlayerRecordingActivity.this);
        }
    }

    /**
     * Runs on every resume, including a return from onStop, which released the player. That is why
     * it reopens the file at currentIndex each time. With no files it shows the no-channel
     * message, and it still enters full screen.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
            if (fileList != null && fileList.size() != 0) {
                playFile(fileList, currentIndex);
            } else {
                showNoChannel();
            }
            enterFullscreen();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The playback time is read and saved before releasePlayer, while mediaPlayer is still usable.
     * Pending switches are dropped so a delayed initPlayer cannot rebuild the player after
     * release.
     */
    @Override
    protected void onStop() {
        if (vlcPlayer != null) {
            long currentTime = vlcPlayer.mediaPlayer.getTime();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(currentTime));
            seekPrefsEditor.apply();
            switchHandler.removeCallbacksAndMessages(null);
            vlcPlayer.releasePlayer();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the player again after super.onDestroy whenever vlcPlayer exists.
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Replaces the video with a status message. It hides the controls and the surface so only the
     * no-channel text remains.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));

    }

    /**
     * Channel up and down act on key down and are consumed. Showing the controls first lets the
     * performClick pass onClick's visibility check, so the switch really happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // True when the event's repeat count is zero. The play, play/pause and pause keys test it
        // before acting.
        boolean isDown = event.getRepeatCount() == 0;
        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Toggle visibility of top and bottom layout
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;

            // Left and right only restart the 7 s countdown, so moving between controls keeps them
            // on screen.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelAutoHide();
                scheduleAutoHide();
                return true;

            // Play only starts playback when stopped or paused. A press while already playing is
            // still consumed but does nothing.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isDown && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseIcon();
                    pauseButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles playback. Playing media pauses, and paused media with a zero repeat
                // count starts. A repeated event while paused falls to the else branch and calls
                // pause again.
                if (isDown && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseIcon();
                    pauseButton.requestFocus();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayIcon();
                    playButton.requestFocus();
                }
                return true;
            // Up and down act as next and previous. The controls are shown first so onClick's
            // visibility check lets the switch through.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                return true;


            // Both fast-forward keys reuse the exo_ffwd click path, so their presses add into the
            // same seekOffsetMs as button taps.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_ffwd).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_rew).performClick();
                return true;
            // Stop is handled like pause: playback pauses and nothing is released. It applies only
            // while playing and with a zero repeat count.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isDown && vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayIcon();
                    playButton.requestFocus();
                }
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }


    /**
     * Flips only between GONE and VISIBLE. A view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the saved seek time to "0" on every back press. A first back with the controls shown
     * only hides them, and a second back then leaves the activity with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekPrefsEditor = seekPrefs.edit();
            seekPrefsEditor.putString("currentSeekTime", String.valueOf(0));
            seekPrefsEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }


    }

    /**
     * Gives each track radio button a scale-up on focus, so the focused choice stands out when
     * moving through the popup with a D-pad.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        /**
         * Animates the view's scaleX property to the given value over 150 ms, starting from
         * whatever scale it has now.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(focusedView, "scaleX", scale);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(focusedView, "scaleY", scale);
            animator.setDuration(150);
            animator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus scales the view to 1.07 on both axes, and losing it returns the view
            // to 1. Both changes run as 150 ms animations.
            if (hasFocus) {
                Log.e("id is", focusedView.getTag() + "");
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }
}
