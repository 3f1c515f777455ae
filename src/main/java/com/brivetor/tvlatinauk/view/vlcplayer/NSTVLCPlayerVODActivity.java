/*
 * Plays a list of movie streams full screen through a VlcVideoPlayer3 and drives it from on-screen
 * buttons and remote-control keys. onCreate builds the base stream URL from stored login values,
 * binds the views and loads the movie list from ChannelDatabase, leaving out categories whose lock
 * status is "1". onResume then starts the entry whose number came in the VIDEO_NUM extra and shows
 * the controls, which hide again after seven seconds unless a key or button restarts the timer.
 * Previous and next wrap around the list and start the new stream after a 1.5 second pause. Rewind
 * and fast forward add up 10 second steps and seek once the presses stop for a second, while track
 * choices, delays, the playing entry and the stop position go to separate SharedPreferences files.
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
import android.view.Window;
import android.view.WindowManager;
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

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.database.EpgProgram;
import com.brivetor.tvlatinauk.model.database.FavouritesStore;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Registers itself as the click listener for every player button in onCreate, so all button
 * actions arrive in the single onClick switch below and share its show-controls-first pattern.
 */
public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Set to this activity in onCreate; preference reads and the file chooser go through it, and
     * onBackPressed skips its preference write while it is still null.
     */
    public Context appContext;
    private FavouritesStore localDb;
    /**
     * Opened once in onCreate and reused by playStream and the previous/next handlers to record
     * the stream id of the entry being played; the position editor below records its list index in
     * the same places.
     */
    private SharedPreferences.Editor currentVideoEditor;
    private SharedPreferences.Editor currentPositionEditor;
    /**
     * Recreated each time the track selector opens; the delayed dismiss runnables and the
     * background click act on whichever popup this field holds at that moment.
     */
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    /**
     * Points at the "currentSeekTime" file: onStop writes the playback time there, while onCreate
     * and onBackPressed reset it to "0".
     */
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    /**
     * Holds the delayed play call after previous/next; clearing it on every press keeps only the
     * latest choice pending, and onStop clears it before releasing the player.
     */
    Handler trackChangeHandler;
    /**
     * Used only for the seven second auto-hide, so removing all of its callbacks drops just that
     * pending hide.
     */
    Handler controlsHandler;
    /**
     * Hides the seek overlay three seconds after a pending rewind or fast forward sum has been
     * applied.
     */
    Handler seekOverlayHandler;
    /**
     * Applies the summed rewind or fast forward offset one second after the last press.
     */
    Handler seekHandler;
    private SharedPreferences loginPrefs, appLoginPrefs, allowedFormatPrefs, currentlyPlayingPrefs, currentPositionPrefs,
            currentSubtitleTrackPrefs, currentAudioTrackPrefs, currentAudioDelayPrefs, currentSubtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private ArrayList<Category> liveCategories, recordCategories, seriesCategories;
    /**
     * filterExcluded appends into filteredVideos and returns it, so after loadVideoList both
     * filteredList and playlist can refer to that same list.
     */
    private ArrayList<LiveCategory> allVideos, filteredVideos, filteredList,
            playlist, movieList, searchResults;
    private static SharedPreferences timeFormatPrefs;
    /**
     * Category ids whose lock status is "1"; filled by loadVideoList and read by filterExcluded.
     */
    private ArrayList<String> excludedIds = new ArrayList<>();
    private String baseUrl = "";
    SurfaceHolder surfaceHolder;
    ProgressBar progressBar, loader;
    RecyclerView recyclerView;
    TextView noStreamText, noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout, skyLayout;
    Toolbar toolbar;
    ChannelDatabase vodRepository;
    /**
     * Built once in onCreate from baseUrl and passed as the first argument to every player.play
     * call.
     */
    public String playbackUrl;
    SurfaceView videoSurface;

    SeekBar vlcSeekbar;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    SurfaceView subtitlesSurface;
    TextView txtDisplay;

    /**
     * Created in onCreate around the video and subtitle surfaces; its position, title and flags
     * are set from playStream and the previous/next handlers, and onStop and onDestroy release it.
     */
    VlcVideoPlayer3 player;

    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View ffwdButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;

    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;

    // track related controls
    TextView noAudioTrackText, noSubtitleTrackText, seekOverlayText;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    TextView audioDelayText, subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;

    /**
     * Holds an entry's number from getNum, not its list index; it starts from the VIDEO_NUM extra
     * and previous/next update it so that onResume restarts the last chosen entry.
     */
    private int currentVideoNum = 0;
    public ArrayList<LiveCategory> streamList;

    /**
     * Stream id of the entry most recently started or selected, parsed from getStreamId.
     */
    public int currentStreamId;
    public boolean autoAdvance = true;
    public long seekStepMs = 2500;
    public boolean keepScreenOn = true;
    /**
     * Passed unchanged to player.play and player.setPaused; nothing in this class assigns it after
     * the field initialiser.
     */
    public boolean startPlaying = true;
    public boolean userNavigated=false;
    public boolean resumeOnStart=true;
    boolean seeking = false;
    /**
     * Signed sum of pending rewind and fast forward steps in milliseconds; each rewind adds -10000
     * and each fast forward adds 10000, and it returns to 0 once the seek is applied and again
     * when the overlay hides.
     */
    private int seekOffsetMs = 0;

    /**
     * Keeps each item whose category id matches none of excludedIds, appending it to the
     * filteredVideos field and returning that field. For example, items in categories "5", "8" and
     * "5" with excludedIds ["5"] leave only the "8" item. The field is not cleared first;
     * loadVideoList, called once from onCreate, is the only caller.
     */
    private ArrayList<LiveCategory> filterExcluded(ArrayList<LiveCategory> allChannels, ArrayList<String> excludedIds) {


        for (LiveCategory item : allChannels) {

            boolean exception = false;

            for (String id : excludedIds) {

                // One match is enough to drop the item, so the inner scan stops at the first hit.
                if (item.getCategoryId().equals(id)) {
                    exception = true;
                    break;
                }


            }

            if (!exception) filteredVideos.add(item);
        }


        return filteredVideos;
    }

    /**
     * Returns false for every item, so no navigation menu selection is reported as handled here.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    // show subtitles and vlc_audio tracks dialog
    @SuppressLint("ResourceType")
    private void showTrackSelector(final Context context) {
        // Does nothing unless the media is playing, so a paused video never opens the dialog. It
        // builds a full-screen focusable popup with one radio button per subtitle and audio track
        // the player last reported, pre-checks the stored tracks and wires the delay buttons, the
        // background tap and the subtitle file browser.
        if (player != null && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {

            RadioGroup subtitleRadioGroup = findViewById(R.id.subtitle_radio_group);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View subtitleLayout = layoutInflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);
            // The dismiss listener set below returns the player to its hidden system UI once the
            // popup closes.
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(subtitleLayout);

            subtitlePopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);

            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    if (player != null) {
                        player.hideSystemUi();

                    }
                }
            });


            RelativeLayout rl_subtitleLayout = subtitleLayout.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitlesRadioGroup = subtitleLayout.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioTracksRadioGroup = subtitleLayout.findViewById(R.id.audio_radio_group);
            noAudioTrackText = subtitleLayout.findViewById(R.id.tv_no_audio_track);
            noSubtitleTrackText = subtitleLayout.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = subtitleLayout.findViewById(R.id.audio_delay_plus);
            audioDelayText = subtitleLayout.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = subtitleLayout.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlus = subtitleLayout.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = subtitleLayout.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = subtitleLayout.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = subtitleLayout.findViewById(R.id.bt_browse_subtitle);
            // The stored track ids are read again on every opening, so the choice made last time
            // is pre-checked now.
            currentSubtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            String currentSubtitleTrack = currentSubtitleTrackPrefs.getString("currentSubtitleTrack", "");
            currentAudioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            String currentAudioTrack = currentAudioTrackPrefs.getString("currentAudioTrack", "");
            // Becomes true once any subtitle track is listed; it decides whether the no-subtitle
            // text is shown below.
            boolean isSpuFound = false;

            if (player != null && player.lastSpuTracks != null && player.lastSpuTracks.length > 0) {
                for (int i = 0; i < player.lastSpuTracks.length; i++) {

                    isSpuFound = true;

                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(player.lastSpuTracks[i].name);
                    if ((player.lastSpuTracks[i].id) == -1) {
                        radioButton.setId(111111);
                    } else {
                        radioButton.setId(player.lastSpuTracks[i].id);
                    }

                    radioButton.setTextSize(18.0f);
                    radioButton.setTextColor(this.getResources().getColor(R.color.black));
                    radioButton.setPadding(20, 10, 0, 0);

                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                    // The stored value is the track id as text, so a saved "-1" matches the track
                    // whose id is -1 even though that button's view id is 111111.
                    if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(player.lastSpuTracks[i].id))) {
                        radioButton.setChecked(true);
                    }

                    // Buttons are added before the group's change listener is set further down, so
                    // pre-checking the stored track neither switches tracks nor writes
                    // preferences.
                    subtitlesRadioGroup.addView(radioButton);

                }
            }

            boolean isTrackFound = false;


            if (player != null && player.lastAudioTracks != null && player.lastAudioTracks.length > 0) {
                for (int i = 0; i < player.lastAudioTracks.length; i++) {

                    isTrackFound = true;

                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(player.lastAudioTracks[i].name);
                    if ((player.lastAudioTracks[i].id) == -1) {
                        radioButton.setId(1111111);
                    } else {
                        radioButton.setId(player.lastAudioTracks[i].id);
                    }
                    radioButton.setTextColor(this.getResources().getColor(R.color.black));
                    radioButton.setTextSize(18.0f);

                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                    if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(player.lastAudioTracks[i].id))) {
                        radioButton.setChecked(true);
                    }

                    audioTracksRadioGroup.addView(radioButton);

                }
            }

            if (!isSpuFound) {
                if (noSubtitleTrackText != null)
                    noSubtitleTrackText.setVisibility(View.VISIBLE);//For No subtitle tracks
            } else {
                if (noSubtitleTrackText != null)
                    noSubtitleTrackText.setVisibility(View.GONE);//For No subtitle tracks
            }

            if (!isTrackFound) {
                if (noAudioTrackText != null)
                    noAudioTrackText.setVisibility(View.VISIBLE);//For No Audio Tracks
            } else {
                if (noAudioTrackText != null)
                    noAudioTrackText.setVisibility(View.GONE);//For No Audio Tracks
            }

            // Fills both delay labels from the player's current delays; this also writes those
            // delays into their preference files.
            updateDelayLabel("audio");
            updateDelayLabel("subtitle");


            // Each press moves the audio delay by 50000 player units and the label shows the value
            // divided by 1000, so one press from 0 reads "50 ms" and two read "100 ms".
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftAudioDelay(50000);
                }
            });

            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftAudioDelay(-50000);
                }
            });

            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(50000);
                }
            });

            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(-50000);
                }
            });

            // Saves the chosen id, mapping 111111 back to -1, and switches the player's subtitle
            // track; the popup closes half a second later so the new check is visible before it
            // goes.
            subtitlesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    subtitleTrackEditor = currentSubtitleTrackPrefs.edit();
                    if (i == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        player.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(i));
                        player.setSubtitleTrack(i);
                    }
                    subtitleTrackEditor.apply();


                    Handler spuTrackHandler = new Handler();
                    spuTrackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);

                }
            });

            // Same flow as the subtitle group, with 1111111 mapped back to -1 and the choice saved
            // in the "currentAudioTrack" file.
            audioTracksRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    audioTrackEditor = currentAudioTrackPrefs.edit();
                    if (i == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        player.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(i));
                        player.setAudioTrack(i);
                    }
                    audioTrackEditor.apply();


                    Handler audioTrackHandler = new Handler();
                    audioTrackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);

                }
            });

            // A tap on the outer layout closes the popup without changing any track or delay.
            rl_subtitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });

            // Opens the storage file chooser; on a device that still needs read permission this
            // tap only asks for it.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileBrowser();
                }
            });

            // At match-parent width and height the popup covers the window, centred horizontally.
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(subtitleLayout, Gravity.CENTER_HORIZONTAL, 0, 0);

        }


    }

    // update audio and subtitles delay
    private void updateDelayLabel(String streamType) {

        // Reads the player's current delay for the given stream type, saves the raw value as text
        // in its own preferences file and shows it divided by 1000 with an " ms" suffix. A delay
        // of 100000 is saved as "100000" and shown as "100 ms"; integer division drops any
        // remainder, so 1999 would show "1 ms". Any other type sets both labels to "0 ms" without
        // touching the player or preferences.
        if (streamType.equals("audio")) {
            String str = "" + player.mediaPlayer.getAudioDelay() / 1000;
            currentAudioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = currentAudioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            str = str + " ms";

            audioDelayText.setText(str);

        } else if (streamType.equals("subtitle")) {
            String str = "" + player.mediaPlayer.getSpuDelay() / 1000;
            currentSubtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = currentSubtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            str = str + " ms";

            subtitleDelayText.setText(str);
        } else {
            String str = "";
            str = str + "0 ms";

            subtitleDelayText.setText(str);
            audioDelayText.setText(str);

        }

    }

    /**
     * Loads the movie streams of category "0" and, when the database reports any locked category,
     * drops entries whose category has lock status "1" before using them as playlist. With no
     * locks, or a null query result, playlist is the raw result, which may be null; onResume
     * checks for null and empty before playing.
     */
    public void loadVideoList() {

        int count = vodRepository.getLockedCategoryCount();

        streamList = vodRepository.getStreamsByCategory("0","movie");
        if (count > 0 && streamList != null) {
            for (EpgProgram lock : vodRepository.getCategoryLocks()) {
                // Only a status of exactly "1" counts as locked; any other value leaves the
                // category's entries in the list.
                if (lock.getLockStatus().equals("1")) excludedIds.add(lock.getCategoryId());
            }

            if (excludedIds != null) filteredList = filterExcluded(streamList, excludedIds);

            // playlist now refers to the filtered list, which is the filteredVideos field itself.
            playlist = filteredList;

        } else {
            playlist = streamList;
        }


    }

    /**
     * Starts the entry whose number equals id, or the first entry when none matches, saves its
     * stream id and list index, titles the player "num - name" and plays it at once, then hides
     * the controls. With numbers "3", "7" and "9" and id 7 the index is 1. It sets restoreSeek to
     * true where previous/next set false, and resets lengthKnown and the retry state after each
     * play call.
     */
    private void playStream(ArrayList<LiveCategory> channels, int id) {
        if (channels != null && channels.size() > 0) {
            int start=indexOfChannel(channels, id);
            String name = channels.get(start).getName();
            String num = channels.get(start).getNum();
            // getStreamId is parsed as an int, so a non-numeric id throws NumberFormatException
            // here.
            int streamId = Integer.parseInt(channels.get(start).getStreamId());
            String streamType = channels.get(start).getStreamType();
            // Keeps the player's position in step with the list, so selectNext and selectPrevious
            // step from this entry.
            player.setPosition(start);
            if(currentVideoEditor!=null) {
                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(channels.get(start).getStreamId()));
                currentVideoEditor.apply();
            }
            if(currentPositionEditor!=null) {
                currentPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(start));
                currentPositionEditor.apply();
            }


            currentStreamId = streamId;
            player.setTitle(num + " - " + name);
            player.play(playbackUrl, streamId, streamType, startPlaying);
            player.restoreSeek = true;
            player.lengthKnown = false;
            player.retryCount = 0;
            player.retrying = false;
            hideControls();
        }
    }

    /**
     * Posts one hide after 7000 ms; every caller runs cancelControlsHide first, so at most one
     * hide is pending and each interaction restarts the full seven seconds.
     */
    private void scheduleControlsHide() {
        controlsHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideControls();
            }

        }, 7000); // 7s before auto-hide

    }

    private void cancelControlsHide() {

        // Passing null removes every callback and message on controlsHandler, which carries only
        // the auto-hide.
        controlsHandler.removeCallbacksAndMessages(null);

    }

    private void showPlayingState() {

        // Only one of the play and pause buttons is visible at a time; these two helpers keep that
        // pair matching the last play or pause call.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedState() {

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);

    }

    /**
     * Moves the player position back one, wrapping from index 0 to the last entry, so in a
     * five-entry list 0 becomes 4. Only the position changes; onClick reads it afterwards to
     * choose what to play.
     */
    private void selectPrevious() {
        int selectedIndex = player.getPosition();
        if (selectedIndex == 0) {

            player.setPosition(playlist.size() - 1);

        } else {

            player.setPosition(selectedIndex - 1);

        }

    }

    /**
     * Moves the player position forward one, wrapping from the last index to 0, so in a five-entry
     * list 4 becomes 0 and 2 becomes 3.
     */
    private void selectNext() {
        int selectedIndex = player.getPosition();
        if (selectedIndex == playlist.size() - 1) {

            player.setPosition(0);

        } else {

            player.setPosition(selectedIndex + 1);

        }
    }

    /**
     * Linear search on the entry number (getNum parsed as an int), not the stream id. It returns
     * the first match, or 0 when nothing matches, so an unknown number starts the first entry; a
     * non-numeric number throws NumberFormatException.
     */
    public int indexOfChannel(ArrayList<LiveCategory> playlist, int id) {
        for (int i = 0; i < playlist.size(); i++) {
            if (Integer.parseInt(playlist.get(i).getNum()) == id) return i;
        }
        return 0;
    }

    /**
     * Adds delta to the player's current audio delay with no bound and refreshes the label, which
     * also saves the new value; two -50000 steps from 0 give -100000, shown as "-100 ms".
     */
    public void shiftAudioDelay(long delta) {
        long d = player.mediaPlayer.getAudioDelay() + delta;
        player.mediaPlayer.setAudioDelay(d);
        updateDelayLabel("audio");
    }

    /**
     * Works like shiftAudioDelay for the subtitle delay and its label and preference file.
     */
    public void shiftSubtitleDelay(long delta) {
        long d = player.mediaPlayer.getSpuDelay() + delta;
        player.mediaPlayer.setSpuDelay(d);
        updateDelayLabel("subtitle");
    }


    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    /**
     * Below API 23 it returns true at once. From API 23 it returns true only when
     * READ_EXTERNAL_STORAGE is already granted; otherwise it starts the system request with
     * request code 1 and returns false, so the caller does nothing on this tap.
     */
    public boolean checkStoragePermission() {
        boolean isStorageAccessible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                Log.v("TAG", "Permission is granted");
                isStorageAccessible = true;

            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isStorageAccessible = false;

            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("TAG", "Permission is granted");
            isStorageAccessible = true;

        }
        return isStorageAccessible;
    }

    /**
     * Used when the playlist is null or empty: hides the controls and the video surface and shows
     * the no-channel message in the status layout instead.
     */
    public void showNoChannelStatus() {

        hideControls();

        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));

    }

    /**
     * Hides control buttons and seekbar in player
     */
    public void hideControls() {
        // The visibility of app_video_top_box is what onBackPressed and the center key test to
        // decide whether the controls are showing.
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);

    }

    /**
     * Displays control buttons and seekbar
     */
    public void showControls() {
        // Only changes visibility; callers pair it with cancelControlsHide and
        // scheduleControlsHide so the controls hide again after seven seconds.
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);


    }

    /**
     * Opens the chooser at the external storage root with this activity as callback and the tag
     * "optional-identifier"; nothing opens until permission has been granted.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Lays out the video surface full screen and shows the controls
     */
    public void startPlayback() {


        // Called from onResume right after playStream. It stretches the video surface to fill its
        // parent, hides the settings layout and passes startPlaying to setPaused, then shows the
        // controls with a fresh seven second timer and focuses pause when the media is playing or
        // play otherwise, so the center key lands on the button that matches the state.
        player.hideSystemUi();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);


        settingsLayout.setVisibility(View.GONE);

        player.setPaused(startPlaying);

        // Show controls initially and schedule auto-hide
        cancelControlsHide();
        showControls();
        scheduleControlsHide();
        if (player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }

    }

    /**
     * Flips a view between GONE and VISIBLE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Animates its view to 107% width and height over 150 ms when it gains focus and back to full
     * size when it loses focus, so the focused radio button in the track popup stands out.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View targetView;

        public FocusScaleListener(View targetView) {
            this.targetView = targetView;
        }

        private void animateScaleX(float targetScale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleX", targetScale);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float targetScale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(targetView, "scaleY", targetScale);
            animator.setDuration(150);
            animator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String val = targetView.getTag() + "";
            if (hasFocus) {
                Log.e("id is", val + "");
                animateScaleX(1.07f);
                animateScaleY(1.07f);

            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);

            }
        }
    }

    /**
     * Resets the stored seek time to "0" on every back press, whether the press then only hides
     * the controls or closes the activity with a fade.
     */
    @Override
    public void onBackPressed() {

        if(appContext!=null){
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(0));
            seekTimeEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {

            hideControls(); // First back press hides controls

        } else {

            super.onBackPressed(); // second back press destroys activity
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, since window
        // features cannot be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.nst_vlc_player_vod);

        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        appContext = this;

        // shared preferences for account information
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        appLoginPrefs = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);

        // The playing stream id and its list position live in two separate preference files, each
        // opened once here with an editor kept for later writes.
        currentlyPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        currentVideoEditor = currentlyPlayingPrefs.edit();

        currentPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        currentPositionEditor = currentPositionPrefs.edit();

        String uname = loginPrefs.getString("username", "");
        String pw = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // VIDEO_NUM is an entry number matched against getNum later, and becomes 0 when the extra
        // is missing.
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        currentVideoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String openedStreamType = getIntent().getStringExtra("STREAM_TYPE");
        String openedStreamName = getIntent().getStringExtra("VIDEO_TITLE");

        baseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/" + uname + "/" + pw + "/";
        playbackUrl = ToastHelper.prepareStreamUrl(baseUrl);


        vodRepository = new ChannelDatabase(this);
        localDb = new FavouritesStore(this.appContext);

        // These handlers are created on the main thread, so every runnable they post runs on the
        // UI thread and may touch views.
        trackChangeHandler = new Handler();
        controlsHandler = new Handler();
        seekOverlayHandler = new Handler();
        seekHandler = new Handler();
        // Progress bar initially when video on load

        progressBar = findViewById(R.id.progressBar);

        // Toolbar and related control
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);

        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        vlcSeekbar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        txtDisplay = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The player wraps the video surface, its holder, the info text, the seek bar and the
        // subtitle surface found just above, so those lookups have to come first.
        player = new VlcVideoPlayer3(this, videoSurface, surfaceHolder, txtDisplay, vlcSeekbar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatValue = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatValue);

        // exo_next and exo_prev get this listener here and again below; setting the same listener
        // twice changes nothing.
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

        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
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


        liveCategories = new ArrayList<>();
        recordCategories = new ArrayList<>();
        seriesCategories = new ArrayList<>();

        // Every list is created before loadVideoList runs because filterExcluded appends into
        // filteredVideos.
        filteredVideos = new ArrayList<>();
        filteredList = new ArrayList<>();
        playlist = new ArrayList<>();
        movieList = new ArrayList<>();
        searchResults = new ArrayList<>();
        allVideos = new ArrayList<>();

        // The list is loaded once per creation; onResume only reads playlist.
        loadVideoList();
        // The stored seek time starts at "0" on each creation of the activity.
        seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", String.valueOf(0));
        seekTimeEditor.apply();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player if it is still set when the activity is destroyed.
        if(player!=null) player.release();

    }

    /**
     * Channel up and down act on key down, so holding the key repeats the switch. Each first shows
     * the controls and restarts the hide timer, then clicks next or previous; the controls must be
     * visible before performClick because onClick only switches entries while they are showing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        int count = event.getRepeatCount();
        boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
        boolean firstPress = (count == 0);
        boolean handled = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_UP: {
                cancelControlsHide();
                showControls(); // Reset time when user performs this
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;
            }

            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                cancelControlsHide();
                showControls(); // Reset time when user performs this
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;
            }

            default:
                // Every other key goes to the default handling.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Most remote keys act on release. Center and enter toggle the controls; up and down switch to
     * the next and previous entries like the channel keys; left and right only restart the hide
     * timer so moving focus keeps the controls up; media keys show the controls and either click
     * the matching button or call the player directly.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int count = event.getRepeatCount();
        boolean firstPress = (count == 0);
        boolean handled = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // The focused button matches the playback state, so the next center press
                    // toggles it.
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide(); // Reset auto-hide timer
                findViewById(R.id.exo_next).performClick();
                handled = true;

                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                cancelControlsHide();
                showControls(); // Reset time when user performs this
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
                handled = true;

                break;

            }
            // Left and right do not reveal hidden controls; they only restart the pending hide
            // while the controls are up.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide(); // Reset auto-hide timer
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                handled = true;
                break;


            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelControlsHide();    // do not auto-hide while interacting
                showControls(); // Reset time when user performs this
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
                handled = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelControlsHide();   // do not auto-hide while interacting
                showControls(); // Reset time when user performs this
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
                handled = true;

                break;


            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Acts only on the first press and only when not already playing, so a repeated or
                // redundant play key changes nothing but is still reported as handled.
                if (firstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();
                }

                handled = true;

                break;

            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop and pause share this path: only a first press while playing pauses and
                // moves focus to play.
                if (firstPress && player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();
                }

                handled = true;

                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // A first press while stopped starts playback; every other case, including a
                // repeat event while stopped, pauses and shows the play button.
                if (firstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPlayingState();
                    pauseButton.requestFocus();

                } else {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPausedState();
                    playButton.requestFocus();

                }
                handled = true;

                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Every resume restarts the entry whose number is in currentVideoNum, which previous/next keep
     * current, then lays out the surface and shows the controls. A null or empty playlist shows
     * the no-channel status instead, though startPlayback still runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {
            player.hideSystemUi();
            if(playlist!=null && playlist.size()!=0) {
                playStream(playlist,currentVideoNum);
            }else{
                showNoChannelStatus();
            }
            startPlayback();
        }


    }

    @Override
    protected void onStop() {
        if (player != null) {

            // The time is read before release because it comes from the player being released; it
            // is stored in milliseconds as text.
            long currentPosition=player.mediaPlayer.getTime();
            seekTimePrefs = appContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentPosition));
            seekTimeEditor.apply();
            // Pending delayed play calls are dropped before release so none runs on the released
            // player.
            trackChangeHandler.removeCallbacksAndMessages(null);
            player.release();

        }
        super.onStop();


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

    @Override
    public void onClick(View v) {

        // Every button except the list button follows one pattern: while the controls are hidden a
        // press only shows them and restarts the hide timer, and the button's action runs only on
        // a press made while they are visible.
        switch (v.getId()) {



            case R.id.exo_next: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer != null) {

                        nextButton.requestFocus();
                        // Clearing the handler cancels a play still waiting from an earlier press,
                        // so three next presses within 1.5 s move the title three entries ahead
                        // but start only the last one.
                        trackChangeHandler.removeCallbacksAndMessages(null);

                        userNavigated = true;
                        selectNext();
                        // Captured as final so the delayed runnable plays the entry chosen on this
                        // press.
                        final int channelNo = player.getPosition();

                        if (playlist != null && channelNo<=playlist.size()-1) {

                            String name = playlist.get(channelNo).getName();
                            String num = playlist.get(channelNo).getNum();
                            // currentVideoNum takes the entry number so onResume restarts this
                            // entry after the app returns.
                            currentVideoNum = Integer.parseInt(num);
                            player.setTitle(num + " - " + name);

                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs 1.5 s after the last press, reading playlist at that
                                    // time with the index captured above.
                                    player.play(playbackUrl, Integer.parseInt(playlist.get(channelNo).getStreamId()), playlist.get(channelNo).getStreamType(), startPlaying);
                                    player.restoreSeek = false;
                                    player.lengthKnown = false;
                                    player.retryCount = 0;
                                    player.retrying = false;

                                }
                            }, 1500);

                            // The stream id and index are saved at once, before the delayed play
                            // begins.
                            currentStreamId = Integer.parseInt(playlist.get(channelNo).getStreamId());
                            if(currentVideoEditor!=null) {
                                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(channelNo).getStreamId()));
                                currentVideoEditor.apply();
                            }

                            if(currentPositionEditor!=null) {
                                currentPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelNo));
                                currentPositionEditor.apply();
                            }

                        }


                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }

                break;
            }

            case R.id.exo_prev: {

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        // Mirrors the next branch: any waiting play is cancelled, the position
                        // wraps backwards and the new entry starts after the same 1.5 s delay.
                        selectPrevious();
                        userNavigated = true;
                        final int channelNo = player.getPosition();

                        if (playlist != null && channelNo<=playlist.size()-1) {
                            String name = playlist.get(channelNo).getName();
                            String num = playlist.get(channelNo).getNum();
                            currentVideoNum = Integer.parseInt(num);
                            player.setTitle(num + " - " + name);

                            trackChangeHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.play(playbackUrl, Integer.parseInt(playlist.get(channelNo).getStreamId()), playlist.get(channelNo).getStreamType(), startPlaying);
                                    player.restoreSeek = false;
                                    player.lengthKnown = false;
                                    player.retryCount = 0;
                                    player.retrying = false;

                                }
                            }, 1500);

                            currentStreamId = Integer.parseInt(playlist.get(channelNo).getStreamId());
                            if(currentVideoEditor!=null) {
                                currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(playlist.get(channelNo).getStreamId()));
                                currentVideoEditor.apply();
                            }
                            if(currentPositionEditor!=null) {
                                currentPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelNo));
                                currentPositionEditor.apply();
                            }

                        }

                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }

            case R.id.exo_pause: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    if (player.mediaPlayer != null && pauseButton != null) {

                        // Pauses directly on the media player and swaps the visible button so play
                        // can be focused.
                        player.mediaPlayer.pause();
                        showPausedState();
                        playButton.requestFocus();

                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }
            case R.id.exo_play: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    if (player.mediaPlayer != null && playButton != null) {

                        player.mediaPlayer.play();
                        showPlayingState();
                        pauseButton.requestFocus();

                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }
            case R.id.exo_rew: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    // Seeking is offered only while the media is playing; a press while paused
                    // only restarts the hide timer.
                    if (player.mediaPlayer.isPlaying()) {
                        // Remove callbacks if previously set
                        seekHandler.removeCallbacksAndMessages(null);
                        // Both pending runnables are cancelled so this press joins the current run
                        // of presses instead of seeking on its own.
                        seekOverlayHandler.removeCallbacksAndMessages(null);

                        // Update current resume position
                        seekOffsetMs += -10000;

                        // Show the + or - sign on the screen
                        if(seekOffsetMs>0) {
                            // seekOffsetMs/1000 keeps its sign, so a negative sum prints like
                            // "-30s", a positive one gets a "+" and a zero sum prints "0s".
                            seekOverlayText.setText("+" + (seekOffsetMs/1000) + "s");

                        }else{
                            seekOverlayText.setText((seekOffsetMs/1000) + "s");
                        }

                        // Make the view visible
                        seekOverlayLayout.setVisibility(View.VISIBLE);

                        // Seek after a short delay so repeated presses add up
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Applies the whole sum in one setTime. Three rewind presses give
                                // -30000, and at a playback time of 20000 ms the target of -10000
                                // is not above 0, so playback goes to 0 instead.
                                if((player.mediaPlayer.getTime()+seekOffsetMs)>0) {

                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);

                                }else{

                                    player.mediaPlayer.setTime(0);

                                }

                                // Cleared here so the next press starts a new sum, even though the
                                // overlay stays up for three more seconds.
                                seekOffsetMs = 0;
                                // Remove previous callbacks if previously set.
                                // This will hide the view after controls seek is done
                                seekOverlayHandler.removeCallbacksAndMessages(null);

                                // The overlay hides three seconds after the seek; a new press in
                                // that window cancels this and shows its own sum.
                                seekOverlayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {



                                        // Set value to 0 for new +- seek position. Used when
                                        // handling bulk button clicks
                                        seekOffsetMs=0;
                                        seekOverlayLayout.setVisibility(View.GONE);

                                    }
                                },3000);

                            }

                        }, 1000);







                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }

            case R.id.exo_ffwd: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    // Same accumulate-then-seek flow as rewind, adding 10000 per press.
                    if (player.mediaPlayer.isPlaying()) {
                        // Remove callbacks if previously set
                        seekHandler.removeCallbacksAndMessages(null);
                        seekOverlayHandler.removeCallbacksAndMessages(null);

                        // Update current resume position
                        seekOffsetMs += 10000;

                        // Show the + or - sign on the screen
                        if(seekOffsetMs>0) {
                            seekOverlayText.setText("+" + (seekOffsetMs/1000) + "s");

                        }else{
                            seekOverlayText.setText((seekOffsetMs/1000) + "s");
                        }

                        // Make the view visible
                        seekOverlayLayout.setVisibility(View.VISIBLE);

                        // Seek after a short delay so repeated presses add up
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Adds the sum to the current time as is; two fast forward presses
                                // at 50000 ms seek to 70000 ms.
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);

                                seekOffsetMs = 0;
                                // Remove previous callbacks if previously set.
                                // This will hide the view after controls seek is done
                                seekOverlayHandler.removeCallbacksAndMessages(null);

                                seekOverlayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Set value to 0 for new +- seek position. Used when
                                        // handling bulk button clicks
                                        seekOffsetMs=0;
                                        seekOverlayLayout.setVisibility(View.GONE);

                                    }
                                },3000);

                            }

                        }, 1000);
                    }


                } else {

                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();

                }
                break;
            }
            case R.id.btn_aspect_ratio: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // The aspect ratio only toggles while the media is playing.
                    if (player.mediaPlayer.isPlaying()) {

                        player.toggleAspectRatio();

                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }

            // The list button toggles the app bar whether or not the controls are visible and
            // leaves the hide timer alone.
            case R.id.btn_list: {
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            }

            case R.id.exo_subtitle: {
                // Show controls on nav interaction
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls(); // Reset time when user performs this
                    scheduleControlsHide();
                    // Opens the track popup, which itself does nothing unless the media is
                    // playing.
                    showTrackSelector(this.appContext);
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
                break;
            }
        }
    }


}
