/*
 * Runs a live-TV screen: a channel list for one category beside a video box played through
 * VlcPlayer, with a now/next strip and a four-slot guide. onCreate builds the category ring (All,
 * Favourites, then unlocked categories) and picks the starting category. onResume fills
 * currentStreams and plays currentIndex, and onStop releases the player. List clicks,
 * next/previous, channel keys and typed digits all set the player position and title, call
 * startPlayback, save stream id and row to prefs, and post guide refreshes after 300 and 500 ms.
 * Fullscreen hides the list and shows overlay controls that hide themselves after seven seconds.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.AppFlags;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.FavouriteStream;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.database.EpgProgram;
import com.brivetor.tvlatinauk.model.database.FavouritesStore;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;
import com.brivetor.tvlatinauk.view.activity.SettingsActivity;
import com.brivetor.tvlatinauk.view.adapter.StreamAdapter;
import com.brivetor.tvlatinauk.view.player.VlcPlayer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One activity is the click listener for the transport buttons, category arrows and video box, and
 * also receives file-chooser, surface and navigation callbacks; the surface and navigation ones do
 * nothing or return false. Most state lives in fields rather than locals because anonymous
 * listeners and posted Runnables created in one method read it later from another. Every Handler
 * field is created in onCreate on the main thread, so their delayed work runs there. The clock
 * thread reaches the views only through runOnUiThread.
 */
public class NSTVLCPlayerSkyActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener,
        com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Static prefs handle for the recording state. It is reassigned each time the recording menu
     * item is chosen, and its downloadStatus value of processing decides whether the in-progress
     * dialog appears or a new recording starts.
     */
    private static SharedPreferences downloadStatusPrefs;
    /**
     * Static prefs handle holding the timeFormat pattern. onCreate reads it once to build
     * timeFormatter, so a changed pattern only takes effect when the activity is created again.
     */
    private static SharedPreferences timeFormatPrefs;
    ProgressBar epgProgressBar;
    ProgressBar listLoader;
    public RelativeLayout middleLayout;
    public ListView channelList;
    public ArrayList<LiveCategory> liveStreams;
    public ArrayList<LiveCategory> favouriteStreams;
    ChannelDatabase streamRepository;
    StreamAdapter channelAdapter;
    public String allowedFormat;
    public RelativeLayout categoriesLayout;
    public TextView categoryTitle;
    RecyclerView categoryRecycler;
    ProgressBar loadingBar;
    Toolbar mainToolbar;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    public Context appContext;
    LinearLayout noGuideLayout;
    LinearLayout epgLoaderLayout;
    /**
     * EPG id of the channel that playStreamAtIndex started. The 500 ms epgHandler task reads it
     * when it fires, not when it is posted, so reassigning it in between changes which guide gets
     * drawn.
     */
    public String currentEpgChannelId;
    /**
     * Stream id currently handed to the player. List clicks compare the clicked row against it, so
     * clicking the channel that is already playing enters fullscreen instead of restarting the
     * stream.
     */
    public int currentStreamId;
    TextView dateText;
    TextView timeText;
    TextView videoWidthText;
    TextView videoHeightText;
    TextView videoMarginRightText;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    /**
     * Holds the delayed startPlayback for next/previous. It is cleared before each press, so a
     * burst of presses starts only the last channel reached.
     */
    Handler controlsHandler;
    /**
     * Holds only the seven-second hide of the overlay controls. cancelControlsHide empties it, so
     * every interaction restarts that countdown from zero.
     */
    Handler autoHideHandler;
    /**
     * Holds the 500 ms loads of the four-slot guide. Callers clear it before posting, so scrolling
     * quickly through rows draws only the guide of the row where focus stops.
     */
    Handler epgHandler;
    /**
     * Holds the 300 ms refresh of the now/next strip for the channel being played. It is cleared
     * before each post so an older channel's refresh cannot land after a newer one.
     */
    Handler playbackHandler;
    /**
     * Holds the three-second wait after the last digit key before a typed channel number is looked
     * up.
     */
    Handler channelJumpHandler;
    LinearLayout channelJumpLayout;
    TextView appChannelJumpText;
    /**
     * Digits copied from digitBuffer when the channel-jump timer fires. It stays null until the
     * first jump. restoreWindowedLayout reads it only when selectByNumber is true, and only that
     * same jump sets selectByNumber.
     */
    String jumpedChannelNumber;
    RelativeLayout settingsLayout;
    RelativeLayout skyPlayerLayout;
    LinearLayout hideableLayout1;
    LinearLayout hideableLayout4;
    RelativeLayout hideableLayout5;
    RelativeLayout hideableLayout6;
    RelativeLayout footerInfoLayout;
    RelativeLayout videoBoxLayout;
    TextView epgDate1;
    TextView epgDate2;
    TextView epgDate3;
    TextView epgDate4;
    TextView epgProgram1;
    TextView epgProgram2;
    TextView epgProgram3;
    TextView epgProgram4;
    LinearLayout epgBox1;
    LinearLayout epgBox2;
    LinearLayout epgBox3;
    LinearLayout epgBox4;
    /**
     * Stream prefix returned by ToastHelper.prepareStreamUrl from streamBaseUrl. Every
     * startPlayback call passes it together with the numeric stream id, allowedFormat and the
     * fullscreen flag.
     */
    public String streamPrefix;
    private ArrayList<LiveCategory> categoryStreams;
    private ArrayList<LiveCategory> unusedStreams;
    private ArrayList<LiveCategory> emptyStreams;
    private ArrayList<Category> categories;
    private ArrayList<EpgProgram> categoryLocks;
    private ArrayList<FavouriteStream> filteredSavedStreams;
    private FavouritesStore favouritesStore;
    /**
     * Editors for the currentlyPlayingVideo and currentlyPlayingVideoPosition files, created once
     * in onCreate and reused on every channel change. The saved position is what
     * restoreWindowedLayout reads back to reselect the row.
     */
    private SharedPreferences.Editor currentVideoEditor;
    private SharedPreferences.Editor currentVideoPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private TextView overlayInfoText;
    Menu optionsMenu;
    MenuItem searchMenuItem;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsSecondary;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences currentVideoPrefs;
    private SharedPreferences currentVideoPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    private AppCompatImageView categoryBackButton;
    private AppCompatImageView categoryFwdButton;
    /**
     * Destination of excludeCategories. Unlocked categories are appended to it and this same
     * object is returned, so the caller receives the field itself rather than a copy.
     */
    private ArrayList<Category> navCategories;
    private ArrayList<Category> filteredCategories;
    private ArrayList<Category> categoryNavList;
    private ArrayList<Category> spareCategories;
    /**
     * Destination of excludeStreams. The load methods clear it before reloading because
     * excludeStreams only appends.
     */
    private ArrayList<LiveCategory> unlockedStreams;
    private ArrayList<LiveCategory> filteredLiveStreams;
    /**
     * List behind both the channel rows and the player position: vlcPlayer.getPosition,
     * currentIndex and the saved position all index into it. It can be the very object held by
     * unlockedStreams, categoryStreams or favouriteStreams, so clearing it clears that list too.
     */
    private ArrayList<LiveCategory> currentStreams;
    private ArrayList<LiveCategory> spareStreams;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    /**
     * Player wrapper built in onCreate over the video and subtitle surfaces. It is released in
     * onStop and onDestroy, and its mediaPlayer is used directly for play, pause, track and delay
     * calls.
     */
    VlcPlayer vlcPlayer;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    /**
     * Filled by ButterKnife.bind in onCreate rather than by findViewById. Every use checks it for
     * null first.
     */
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    SeekBar seekBar;
    public EditText searchEdit;
    public ImageView channelLogo;
    public TextView nowProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public LinearLayout seekbarTimeLayout;
    boolean playbackStarted = false;
    public boolean initialLoad = true;
    public long overlayTimeout = 2500L;
    public boolean overlayEnabled = true;
    /**
     * Index into categoryNavList of the category on screen. By construction in onCreate, index 0
     * is All and index 1 is Favourites; the arrow handlers and restoreWindowedLayout rely on those
     * two positions.
     */
    private int categoryIndex = 0;
    /**
     * Ids of locked categories. loadLockedCategoryIds appends to this same list, so repeated calls
     * add repeated ids; the contains-style checks that read it give the same answers either way.
     */
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    public boolean fullscreen = false;
    /**
     * Set by a channel change made in fullscreen. On the return to the windowed layout it makes
     * restoreWindowedLayout reload All or Favourites and reselect the playing row, after which it
     * is cleared.
     */
    public boolean restoreSelection = false;
    /**
     * Set only by a successful channel-number jump. It tells restoreWindowedLayout to find the row
     * by jumpedChannelNumber instead of by the saved position.
     */
    public boolean selectByNumber = false;
    public boolean ready = true;
    /**
     * Category on screen: 0 is All, -1 Favourites, -2 uncategorised streams, and any other value a
     * repository category id. onResume and the arrow handlers pick their loader from this value.
     */
    String currentCategoryId = "";
    String currentCategoryName = "";
    /**
     * Row of currentStreams that playStreamAtIndex plays on resume. List clicks and the
     * external-player menu items update it.
     */
    private int currentIndex = 0;
    /**
     * Runs ChannelClockTicker. It is started in onCreate and interrupted in onDestroy, which ends
     * the ticker's loop.
     */
    private Thread clockThread;
    /**
     * Collects digit keys pressed in fullscreen and is emptied when the jump timer fires. For
     * example, keys 1, 0, 5, each within three seconds of the one before, build 105.
     */
    StringBuilder digitBuffer = new StringBuilder();
    /**
     * Number of live streams stored under category -2. A positive count adds the uncategorised
     * entry to the category ring.
     */
    int uncategorizedCount = -1;
    private String streamBaseUrl = "";

    /**
     * Builds and shows a full-screen popup that lists the player's subtitle and audio tracks as
     * radio buttons, plus delay steppers and a subtitle file browser. It returns at once unless
     * the player and its media player exist and are playing, because the track arrays and the
     * delay getters come from the running player.
     */
    @SuppressLint("ResourceType")
    private void showAudioSubtitlePopup(Context context) {
        if (vlcPlayer == null) {
            return;
        }
        if (vlcPlayer.mediaPlayer == null) {
            return;
        }

        if (!vlcPlayer.mediaPlayer.isPlaying()) {
            return;
        }

        RadioGroup parent = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        final View customView = layoutInflater.inflate(R.layout.subtitle_layout, parent);

        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(customView);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setFocusable(true);
        // Closing the popup puts the player's system-UI hiding back in place.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    vlcPlayer.hideSystemUi();
                }
            }
        });

        final RelativeLayout subtitleLayout = customView.findViewById(R.id.rl_subtitle_layout);

        final RadioGroup subtitleTrackGroup = customView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup audioTrackGroup = customView.findViewById(R.id.audio_radio_group);

        noAudioTrackText = customView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = customView.findViewById(R.id.tv_no_subtitle_track);

        audioDelayPlusButton = customView.findViewById(R.id.audio_delay_plus);
        audioDelayText = customView.findViewById(R.id.audio_delay_ms);
        audioDelayMinusButton = customView.findViewById(R.id.audio_delay_minus);

        subtitleDelayPlusButton = customView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinusButton = customView.findViewById(R.id.subtitle_delay_minus);

        browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);

        // Chosen track ids are stored as strings. A button starts checked when its track id
        // printed as text equals the stored value; for example, a stored -1 checks the track whose
        // id is -1.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean subtitlesAvailable = false;
        boolean audioTracksAvailable = false;

        if (vlcPlayer != null) {
            if (VlcPlayer.spuTracks != null) {
                if (VlcPlayer.spuTracks.length > 0) {
                    for (int index = 0; index < VlcPlayer.spuTracks.length; index++) {
                        subtitlesAvailable = true;

                        RadioButton subtitleTrackRadioButton = new RadioButton(context);

                        subtitleTrackRadioButton.setText(VlcPlayer.spuTracks[index].name);
                        // A track id of -1 cannot be a view id because -1 is View.NO_ID. The
                        // button therefore gets the substitute id 111111, which the checked-change
                        // listener turns back into -1.
                        if (VlcPlayer.spuTracks[index].id == -1) {
                            subtitleTrackRadioButton.setId(111111);
                        } else {
                            subtitleTrackRadioButton.setId(VlcPlayer.spuTracks[index].id);
                        }
                        subtitleTrackRadioButton.setTextSize(18);
                        subtitleTrackRadioButton.setTextColor(getResources().getColor(R.color.black));
                        subtitleTrackRadioButton.setPadding(10, 10, 15, 10);
                        // Every dynamically created button gets its own FocusScaleListener bound
                        // to that button.
                        subtitleTrackRadioButton.setOnFocusChangeListener(new FocusScaleListener(subtitleTrackRadioButton));
                        if (currentSubtitleTrack != null) {
                            if (currentSubtitleTrack.equals(String.valueOf(VlcPlayer.spuTracks[index].id))) {
                                subtitleTrackRadioButton.setChecked(true);
                            }
                        }

                        subtitleTrackGroup.addView(subtitleTrackRadioButton);
                    }
                }
            }
        }

        if (vlcPlayer != null) {
            if (VlcPlayer.audioTracks != null) {
                if (VlcPlayer.audioTracks.length > 0) {
                    for (int index = 0; index < VlcPlayer.audioTracks.length; index++) {
                        audioTracksAvailable = true;

                        RadioButton audioTrackRadioButton = new RadioButton(context);
                        audioTrackRadioButton.setText(VlcPlayer.audioTracks[index].name);
                        // Same NO_ID workaround as for subtitles, but with 1111111, so the audio
                        // and subtitle groups never share a substitute id.
                        if (VlcPlayer.audioTracks[index].id == -1) {
                            audioTrackRadioButton.setId(1111111);
                        } else {
                            audioTrackRadioButton.setId(VlcPlayer.audioTracks[index].id);
                        }
                        audioTrackRadioButton.setTextColor(getResources().getColor(R.color.black));
                        audioTrackRadioButton.setTextSize(18);
                        audioTrackRadioButton.setPadding(10, 10, 15, 10);
                        audioTrackRadioButton.setOnFocusChangeListener(new FocusScaleListener(audioTrackRadioButton));
                        if (currentAudioTrack != null) {
                            if (currentAudioTrack.equals(String.valueOf(VlcPlayer.audioTracks[index].id))) {
                                audioTrackRadioButton.setChecked(true);
                            }
                        }

                        audioTrackGroup.addView(audioTrackRadioButton);
                    }
                }
            }
        }

        // The empty-state labels depend only on whether at least one track was listed. A null or
        // empty array leaves the flag false and shows the label.
        if (!subtitlesAvailable) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (!audioTracksAvailable) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }

        // Both labels are refreshed from the player now. refreshDelayLabel also writes the current
        // delays back to their prefs files.
        refreshDelayLabel("audio");
        refreshDelayLabel("subtitle");

        // Each step is 50 * 1000 = 50000 units of the player's delay. refreshDelayLabel divides by
        // 1000, so one press moves the label by 50 ms, e.g. from 0 ms to 50 ms.
        audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(+50 * 1000L);
            }
        });
        audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftAudioDelay(-50 * 1000L);
            }
        });
        subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(+50 * 1000L);
            }
        });
        subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftSubtitleDelay(-50 * 1000L);
            }
        });
        // The substitute id 111111 is turned back into -1 before it is saved and applied. The
        // choice is stored in prefs and applied to the player at once, and the popup closes 500 ms
        // later.
        subtitleTrackGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    vlcPlayer.setSubtitleTrack(checkedId);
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


        // Mirrors the subtitle listener for audio, turning 1111111 back into -1 before saving and
        // applying it.
        audioTrackGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();

                if (checkedId == 1111111) {

                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    vlcPlayer.setAudioTrack(-1);

                } else {
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    vlcPlayer.setAudioTrack(checkedId);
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
        // The root layout fills the screen, so a tap on it that no inner control takes dismisses
        // the popup.
        subtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });
        // Opens the storage file chooser; the chosen file arrives through onFileSelection.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolderPicker();
            }
        });

        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * Returns the categories whose id is not in lockedIds by appending them to the navCategories
     * field and returning it. onCreate then inserts All and Favourites into that same object.
     * Example: ids 1, 2, 3 with locked [2] leave [1, 3], which later becomes [All, Favourites, 1,
     * 3]. A second call appends again, so navCategories must be empty beforehand.
     */
    private ArrayList<Category> excludeCategories(ArrayList<Category> originalCategories, ArrayList<String> lockedIds) {
        for (Category category : originalCategories) {
            boolean contains = false;
            for (String lockedId : lockedIds) {
                if (category.getCategoryId().equals(lockedId)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                navCategories.add(category);
            }
        }
        return navCategories;
    }

    // Shows the current programme and up to three following ones for the given EPG channel
    private void loadEpgForChannel(String epgChId) {
        // All four slots and both status layouts are hidden first, so slots from the previous
        // channel never linger when the new guide has fewer entries.
        hideEpgBoxes();
        boolean programFound = false;
        if (epgChId != null && !epgChId.equals("") && streamRepository != null) {
            // The later slots are simply the entries that follow the current one, so they appear
            // in whatever order getEpg returns.
            ArrayList<EpgEntry> epgList = streamRepository.getEpg(epgChId);
            if (epgList != null) {
                for (int j = 0; j < epgList.size(); j++) {
                    String startDate = epgList.get(j).getStart();
                    String endDate = epgList.get(j).getStop();
                    String currentEpgTitle = epgList.get(j).getTitle();
                    Long startDateAsTimezone = ToastHelper.parseEpgTime(startDate);
                    Long endDateAsTimezone = ToastHelper.parseEpgTime(endDate);
                    // The first entry that isCurrentProgram accepts fills slot one. For example,
                    // with five entries and the current one at index 3, only slots one and two are
                    // filled.
                    if (ToastHelper.isCurrentProgram(startDateAsTimezone, endDateAsTimezone, appContext)) {
                        String startTime = timeFormatter.format(startDateAsTimezone);
                        String finishTime = timeFormatter.format(endDateAsTimezone);

                        epgDate1.setText(startTime + " - " + finishTime);
                        epgProgram1.setText(currentEpgTitle);
                        epgProgram1.setSelected(true);
                        epgBox1.setVisibility(View.VISIBLE);
                        if ((j + 1) < epgList.size()) {
                            String startDate2 = epgList.get(j + 1).getStart();
                            String endDate2 = epgList.get(j + 1).getStop();
                            String currentEpgTitle2 = epgList.get(j + 1).getTitle();
                            Long startDateAsTimezone2 = ToastHelper.parseEpgTime(startDate2);
                            Long endDateAsTimezone2 = ToastHelper.parseEpgTime(endDate2);
                            String startTime2 = timeFormatter.format(startDateAsTimezone2);
                            String finishTime2 = timeFormatter.format(endDateAsTimezone2);
                            epgDate2.setText(startTime2 + " - " + finishTime2);
                            epgProgram2.setText(currentEpgTitle2);
                            epgProgram2.setSelected(true);
                            epgBox2.setVisibility(View.VISIBLE);
                        }
                        if ((j + 2) < epgList.size()) {
                            String startDate3 = epgList.get(j + 2).getStart();
                            String endDate3 = epgList.get(j + 2).getStop();
                            String currentEpgTitle3 = epgList.get(j + 2).getTitle();
                            Long startDateAsTimeZone3 = ToastHelper.parseEpgTime(startDate3);
                            Long endDateAsTimeZone3 = ToastHelper.parseEpgTime(endDate3);
                            String startTime3 = timeFormatter.format(startDateAsTimeZone3);
                            String finishTime3 = timeFormatter.format(endDateAsTimeZone3);
                            epgDate3.setText(startTime3 + " - " + finishTime3);
                            epgProgram3.setText(currentEpgTitle3);
                            epgProgram3.setSelected(true);
                            epgBox3.setVisibility(View.VISIBLE);
                        }
                        if ((j + 3) < epgList.size()) {
                            String startDate4 = epgList.get(j + 3).getStart();
                            String endDate4 = epgList.get(j + 3).getStop();
                            String currentEpgTitle4 = epgList.get(j + 3).getTitle();
                            Long startDateAsTimeZone4 = ToastHelper.parseEpgTime(startDate4);
                            Long endDateAsTimeZone4 = ToastHelper.parseEpgTime(endDate4);
                            String startTime4 = timeFormatter.format(startDateAsTimeZone4);
                            String finishTime4 = timeFormatter.format(endDateAsTimeZone4);
                            epgDate4.setText(startTime4 + " - " + finishTime4);
                            epgProgram4.setText(currentEpgTitle4);
                            epgProgram4.setSelected(true);
                            epgBox4.setVisibility(View.VISIBLE);
                        }
                        programFound = true;
                        // Returning here skips the no-guide layout. Reaching the end of the method
                        // therefore means no current entry was found, or the id or repository was
                        // missing.
                        return;
                    }
                }
            }
        }
        if (!programFound) {
            noGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blanks the guide area, including the loader layout that callers show while the 500 ms load
     * is pending.
     */
    private void hideEpgBoxes() {
        epgBox1.setVisibility(View.GONE);
        epgBox2.setVisibility(View.GONE);
        epgBox3.setVisibility(View.GONE);
        epgBox4.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        epgLoaderLayout.setVisibility(View.GONE);
    }

    /**
     * Saves the stream as a live favourite, redraws the list and shows a toast with the title.
     * Nothing happens if the context, adapter or favourites store is not ready yet.
     */
    private void addToFavourites(String catId, int favStreamId, String favStreamTitle) {
        if (appContext != null) {
            if (channelAdapter != null) {
                if (favouritesStore != null) {
                    FavouriteStream favouriteStream = new FavouriteStream();
                    favouriteStream.setCategoryId(catId);
                    favouriteStream.setStreamId(favStreamId);
                    favouritesStore.addToFavourite(favouriteStream, "live");
                    channelAdapter.notifyDataSetChanged();
                    ToastHelper.showToast(appContext, favStreamTitle + getResources().getString(R.string.add_fav));
                }
            }
        }
    }

    /**
     * Returns the streams whose category is not locked by appending them to the unlockedStreams
     * field and returning it; the load methods clear that list first. Example: streams in
     * categories 4, 7 and 4 with locked ids [7] yield the two category-4 streams.
     */
    private ArrayList<LiveCategory> excludeStreams(ArrayList<LiveCategory> originalStreams, ArrayList<String> lockedIds) {
        for (LiveCategory category : originalStreams) {
            boolean contains = false;
            for (String lockedId : lockedIds) {
                if (category.getCategoryId().equals(lockedId)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                unlockedStreams.add(category);
            }
        }
        return unlockedStreams;
    }

    /**
     * Shows the current audio or subtitle delay in milliseconds and stores the raw player value as
     * a string in its prefs file. For example, a subtitle delay of 150000 is stored as 150000 and
     * labelled 150 ms. Any other type writes 0 ms into both labels without touching the player or
     * prefs. vlcPlayer.mediaPlayer must be non-null.
     */
    private void refreshDelayLabel(String type) {
        if (type.equals("audio")) {
            String newAudioDelay = (vlcPlayer.mediaPlayer.getAudioDelay() / 1000L) + "";

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            String audioDelayLabel = newAudioDelay + " ms";

            audioDelayText.setText(audioDelayLabel);
        } else if (type.equals("subtitle")) {
            String newSubtitleDelay = (vlcPlayer.mediaPlayer.getSpuDelay() / 1000L) + "";

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            String subtitleDelayLabel = newSubtitleDelay + " ms";

            subtitleDelayText.setText(subtitleDelayLabel);
        } else {
            String subtitleDelayLabel = ("") + "0 ms";

            subtitleDelayText.setText(subtitleDelayLabel);
            audioDelayText.setText(subtitleDelayLabel);
        }
    }

    /**
     * Deletes the live favourite by stream and category id, redraws the list and shows a toast. It
     * makes the same readiness checks as addToFavourites.
     */
    private void removeFromFavourites(String catId, int favStreamId, String favStreamTitle) {
        if (appContext != null) {
            if (channelAdapter != null) {
                if (favouritesStore != null) {
                    favouritesStore.deleteFavourite(favStreamId, catId, "live");
                    channelAdapter.notifyDataSetChanged();
                    ToastHelper.showToast(appContext, favStreamTitle + getResources().getString(R.string.rem_fav));
                }
            }
        }
    }

    /**
     * Starts the channel at currentIndex of the given list. This is the path onResume takes after
     * a category has been loaded.
     */
    private void playStreamAtIndex(ArrayList<LiveCategory> allStreams) {
        if (allStreams != null) {
            if (allStreams.size() > 0) {
                // A stale index wraps to the first row. For example, index 7 after the list shrank
                // to 4 rows plays row 0.
                if (currentIndex >= allStreams.size()) {
                    currentIndex = 0;
                }
                // Channel number and stream id are parsed as int, so a non-numeric value throws
                // NumberFormatException here.
                int channelNumber = Integer.parseInt(allStreams.get(currentIndex).getNum());
                String streamTitle = allStreams.get(currentIndex).getName();
                int passedStreamId = Integer.parseInt(allStreams.get(currentIndex).getStreamId());
                final String epgChannelId = allStreams.get(currentIndex).getEpgChannelId();
                final String logoUrl = allStreams.get(currentIndex).getStreamIcon();

                // The player position has to match the row so that next and previous step from
                // this channel.
                vlcPlayer.setPosition(currentIndex);
                if (currentVideoEditor != null) {
                    currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(allStreams.get(currentIndex).getStreamId()));
                    currentVideoEditor.apply();
                }
                if (currentVideoPositionEditor != null) {
                    currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentIndex));
                    currentVideoPositionEditor.apply();
                }
                currentStreamId = passedStreamId;
                currentEpgChannelId = epgChannelId;
                vlcPlayer.setTitle(channelNumber + " - " + streamTitle);
                // Playback resumes in the player's own fullscreen state, which onStop handed to it
                // with setFullscreen before release.
                if (vlcPlayer.isFullscreen()) {
                    fullscreen = vlcPlayer.isFullscreen();
                } else {
                    fullscreen = false;
                }
                vlcPlayer.cancelHideTimer();
                vlcPlayer.startPlayback(streamPrefix, passedStreamId, allowedFormat, fullscreen);
                // The retry counter and flag are reset after startPlayback, so the new stream
                // starts with no retries counted.
                vlcPlayer.retryCount = 0;
                vlcPlayer.retrying = false;
                // Clearing playbackHandler first drops any now/next refresh still pending for an
                // earlier channel.
                playbackHandler.removeCallbacksAndMessages(null);
                showEpgLoading();
                playbackHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNowPlayingEpg(epgChannelId, logoUrl);
                    }
                }, 300);

                epgLoaderLayout.setVisibility(View.VISIBLE);

                // The guide task reads currentEpgChannelId when it runs, not when it is posted.
                epgHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadEpgForChannel(currentEpgChannelId);
                    }
                }, 500);

                if (channelList != null) {
                    channelList.requestFocus();
                }
                // Makes the list ignore its next onItemSelected event, so a selection that follows
                // this programmatic change does not post a second guide load.
                skipNextSelection = true;
                hideOverlayControls();
            }
        }
    }

    /**
     * Reports whether any stream belongs to a locked category, stopping at the first hit. An empty
     * stream list or id list gives false.
     */
    private boolean containsAnyCategory(ArrayList<LiveCategory> originalStreams, ArrayList<String> lockedIds) {
        boolean contains = false;
        for (LiveCategory originalStream : originalStreams) {
            for (String lockedId : lockedIds) {
                if (originalStream.getCategoryId().equals(lockedId)) {
                    contains = true;
                    return contains;
                }
            }
        }
        return contains;
    }

    /**
     * Finds the row whose channel number equals channelNumber by linear scan. It returns 0 when
     * nothing matches, the same answer as a match in the first row. A non-numeric channel number
     * throws NumberFormatException.
     */
    public int indexOfChannel(ArrayList<LiveCategory> streamList, int channelNumber) {
        for (int index = 0; index < streamList.size(); index++) {
            if (Integer.parseInt(streamList.get(index).getNum()) == channelNumber) return index;
        }
        return 0;
    }

    /**
     * Builds a fresh list on every call, unlike excludeStreams and excludeCategories. It keeps
     * only the favourites whose category is not locked.
     */
    private ArrayList<FavouriteStream> filterSavedStreams(ArrayList<FavouriteStream> originalStreams, ArrayList<String> lockedIds) {
        filteredSavedStreams = new ArrayList<>();
        for (FavouriteStream savedChannel : originalStreams) {
            boolean contains = false;
            for (String lockedId : lockedIds) {
                if (savedChannel.getCategoryId().equals(lockedId)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                filteredSavedStreams.add(savedChannel);
            }
        }
        return filteredSavedStreams;
    }

    /**
     * Reads the category lock rows and appends each id whose lock status is the string 1 to
     * lockedCategoryIds, then returns that same list. A null result from the repository leaves the
     * list unchanged.
     */
    private ArrayList<String> loadLockedCategoryIds() {
        categoryLocks = streamRepository.getCategoryLocks();
        if (categoryLocks != null) {
            for (EpgProgram category : categoryLocks) {
                if (category.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(category.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    /**
     * Puts the now/next strip into its no-programme state and empties the progress bar.
     */
    private void showEpgNotFound() {
        epgProgressBar.setProgress(0);
        nowProgramText.setText(getResources().getString((R.string.now_program_found)));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Puts the now/next strip into its loading state until the delayed refresh replaces it.
     */
    private void showEpgLoading() {
        epgProgressBar.setProgress(0);
        nowProgramText.setText(getResources().getString((R.string.now_loading)));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");
    }

    /**
     * Hides the overlay seven seconds from now. Callers run cancelControlsHide first, so only one
     * hide is ever pending.
     */
    private void scheduleControlsHide() {
        autoHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlayControls();
            }
        }, 7000L);
    }

    /**
     * Removes every pending message on autoHideHandler, which only ever holds the overlay hide.
     */
    private void cancelControlsHide() {
        autoHideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Play and pause share one slot. Exactly one of the two buttons is visible at a time: pause
     * while playing, play while paused.
     */
    private void showPauseControl() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayControl() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the player position back one row with wrap-around, e.g. from 0 to 4 in a five-row
     * list. The caller starts the playback itself.
     */
    private void previousChannel() {
        int pos = vlcPlayer.getPosition();
        if (pos == 0) {
            vlcPlayer.setPosition(currentStreams.size() - 1);
        } else {
            vlcPlayer.setPosition(pos - 1);
        }
    }

    /**
     * Steps the position forward with wrap-around, e.g. from 4 back to 0 in a five-row list.
     */
    private void nextChannel() {
        int pos = vlcPlayer.getPosition();
        if (pos == currentStreams.size() - 1) {
            vlcPlayer.setPosition(0);
        } else {
            vlcPlayer.setPosition(pos + 1);
        }
    }

    /**
     * Leaves fullscreen. It shows the list, side panels and footer again, returns the video box to
     * its windowed size and tells the player. When a channel was changed in fullscreen, it also
     * reloads All or Favourites and reselects the playing row.
     */
    private void restoreWindowedLayout() {
        // The video box click enters fullscreen; it is armed again only once a channel has been
        // chosen.
        if (AppFlags.hasChannels) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        hideableLayout1.setVisibility(View.VISIBLE);
        hideableLayout4.setVisibility(View.VISIBLE);
        hideableLayout5.setVisibility(View.VISIBLE);
        hideableLayout6.setVisibility(View.VISIBLE);
        footerInfoLayout.setVisibility(View.VISIBLE);

        settingsLayout.setVisibility(View.VISIBLE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout.LayoutParams playerParams =
                (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        playerParams.height = 0;
        videoBoxLayout.setLayoutParams(playerParams);
        DisplayMetrics metricsB = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metricsB);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(videoParams);
        fullscreen = false;
        vlcPlayer.setFullscreen(fullscreen);

        // Only All (0) and Favourites (-1) are reloaded. For any other category the current list
        // stays as it is before the row is reselected.
        if (restoreSelection) {
            if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("0")) {
                categoryIndex = 0;
                loadLiveStreams(false);
            } else if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                categoryIndex = 1;
                loadFavouriteStreams(false);
            }
            // After a number jump the row is found by channel number. For example, a jump to 105
            // selects the row numbered 105, or row 0 when no row matches or the text does not
            // parse.
            if (restoreSelection && selectByNumber && !jumpedChannelNumber.equals("")) {
                int pos = 0;
                try {
                    int number = Integer.parseInt(jumpedChannelNumber);
                    pos = indexOfChannel(currentStreams, number);
                } catch (NumberFormatException nfe) {
                }
                channelList.setSelection(pos);
            } else {
                // Otherwise the row saved by the last channel change is reselected. The stored
                // string is parsed as int, so it must hold a valid number.
                currentVideoPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
                String positionConfirm = currentVideoPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if (positionConfirm != null) {
                    if (!positionConfirm.equals("")) {
                        int posSelect = Integer.parseInt(positionConfirm);
                        channelList.setSelection(posSelect);
                    }
                }
            }
            if (channelList != null) {
                channelList.requestFocus();
            }
            // Both flags are cleared, so the next return to the windowed layout only refocuses the
            // list unless another fullscreen change sets them again.
            selectByNumber = false;
            restoreSelection = false;
        } else {
            if (channelList != null) {
                channelList.requestFocus();
            }
        }
        hideSeekbarOverlay();
    }

    /**
     * One-shot flag consumed by the list's onItemSelected and set by playStreamAtIndex.
     */
    private Boolean skipNextSelection = false;

    /**
     * Collapses the toolbar search. suppressQueryChange is set first so that the next
     * onQueryTextChange, such as one caused by the collapse, leaves the filter alone.
     */
    private void collapseSearchView() {
        suppressQueryChange = true;
        mainToolbar.collapseActionView();
        // The no-record label stays visible when it is showing because the loaded list is empty,
        // not because of a search.
        if (noRecordText != null) {
            if (!noRecordShown) {
                noRecordText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One-shot flag: onQueryTextChange ignores exactly one event after it is set, then clears it.
     */
    boolean suppressQueryChange = false;

    /**
     * True while noRecordText is shown because the loaded list is empty.
     */
    boolean noRecordShown = false;

    /**
     * Loads every live stream (category 0), drops streams in locked categories when any lock
     * exists, and shows the result. With loadProgressBar the adapter is built 1000 ms later behind
     * the loader, but currentStreams is assigned straight away, so onResume can play from it
     * immediately.
     */
    public void loadLiveStreams(Boolean loadProgressBar) {
        // Clearing currentStreams also clears whichever list it aliases. unlockedStreams must be
        // empty before excludeStreams appends into it again.
        if (currentStreams != null) {
            if (unlockedStreams != null) {
                currentStreams.clear();
                unlockedStreams.clear();
            }
        }
        int lockedCount = streamRepository.getLockedCategoryCount();
        liveStreams = streamRepository.getStreamsByCategory("0", "live");
        if (lockedCount > 0 && liveStreams != null) {
            if (lockedCategoryIds != null) {
                filteredLiveStreams = excludeStreams(liveStreams, lockedCategoryIds);
            }
            currentStreams = filteredLiveStreams;
        } else {
            currentStreams = liveStreams;
        }
        if (currentStreams != null) {
            categoryTitle.setText(getResources().getString(R.string.all));
            if (loadProgressBar) {
                if (listLoader != null) {
                    listLoader.setVisibility(View.VISIBLE);
                }
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showStreamList(currentStreams);
                        if (listLoader != null) {
                            listLoader.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                showStreamList(currentStreams);
            }
        }
    }

    /**
     * False only while the now/next strip shows a real programme. updateNowPlayingEpg sets it to
     * true at the start and clears it on success.
     */
    public boolean epgMissing = true;

    /**
     * Fills the now/next strip for the playing channel. It finds the current entry, turns its
     * remaining share into progress, shows title and times, loads the logo and shows the following
     * entry. Every failure path leaves epgMissing true, which shows the no-programme texts and
     * only the logo.
     */
    public void updateNowPlayingEpg(String selEpgId, String epgLogo) {
        epgMissing = true;
        if (streamRepository != null && loginPrefsSecondary != null) {
            loginPrefsSecondary.getString("selectedEPGShift", "");
            if (selEpgId != null && !selEpgId.equals("")) {
                ArrayList<EpgEntry> epgList = streamRepository.getEpg(selEpgId);
                if (epgList != null) {
                    for (int i = 0; i < epgList.size(); i++) {
                        String startDate = epgList.get(i).getStart();
                        String endDate = epgList.get(i).getStop();
                        String currentEpgTitle = epgList.get(i).getTitle();
                        Long startDateAsTimezone = ToastHelper.parseEpgTime(startDate);
                        Long endDateAsTimezone = ToastHelper.parseEpgTime(endDate);
                        if (ToastHelper.isCurrentProgram(startDateAsTimezone, endDateAsTimezone, NSTVLCPlayerSkyActivity.this)) {
                            // Progress is 100 minus the remaining percentage, so 30 percent
                            // remaining gives a bar at 70. A remaining value of 0 sends the loop
                            // on to later entries. A value of 100 gives progress 0, which ends the
                            // search in the missing state.
                            int epgPosition = ToastHelper.getRemainingPercentage(startDateAsTimezone, endDateAsTimezone, NSTVLCPlayerSkyActivity.this);
                            if (epgPosition != 0) {
                                epgPosition = 100 - epgPosition;
                                if (epgPosition != 0 && currentEpgTitle != null && !currentEpgTitle.equals("")) {
                                    epgMissing = false;
                                    epgProgressBar.setProgress(epgPosition);
                                    nowProgramText.setText((appContext.getResources().getString(R.string.now)) + currentEpgTitle);
                                    String startTime = timeFormatter.format(startDateAsTimezone);
                                    String finishTime = timeFormatter.format(endDateAsTimezone);
                                    currentTimeText.setText(startTime + " - " + finishTime);

                                    if (epgLogo != null && !epgLogo.equals("")) {
                                        // Picasso loads the logo scaled to 80 by 55 pixels into
                                        // channelLogo and shows the white placeholder until it
                                        // arrives. Without a logo URL, the placeholder is set
                                        // directly, on API 21 and above only.
                                        Picasso.with(appContext).load(epgLogo).resize(80, 55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        channelLogo.setImageDrawable(appContext.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                    }
                                    // The next programme is simply the following entry. When the
                                    // current entry is the last one, the next-programme texts keep
                                    // what showEpgLoading put there.
                                    if ((i + 1) < epgList.size()) {
                                        String startDate2 = epgList.get(i + 1).getStart();
                                        String endDate2 = epgList.get(i + 1).getStop();
                                        String currentEpgTitle2 = epgList.get(i + 1).getTitle();
                                        Long startDateAsTimezone2 = ToastHelper.parseEpgTime(startDate2);
                                        Long endDateAsTimezone2 = ToastHelper.parseEpgTime(endDate2);
                                        String startTime2 = timeFormatter.format(startDateAsTimezone2);
                                        String finishTime2 = timeFormatter.format(endDateAsTimezone2);
                                        nextProgramTimeText.setText(startTime2 + " - " + finishTime2);
                                        nextProgramText.setText((appContext.getResources().getString(R.string.next)) + currentEpgTitle2);
                                    }
                                    break;
                                }
                                epgMissing = true;
                                break;
                            }
                        }
                    }
                } else {
                    epgMissing = true;
                }
            } else {
                epgMissing = true;
            }
        }
        if (epgMissing) {
            showEpgNotFound();
            // With no logo URL the path passed is null, so Picasso shows only the placeholder.
            Picasso.with(appContext).load(epgLogo != null && !epgLogo.equals("") ? epgLogo : null).resize(80, 55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
        }
    }

    /**
     * Installs a fresh StreamAdapter on the list and wires its selection, click and long-click
     * listeners plus the search field watcher. A null list instead installs an adapter over a new
     * empty favouriteStreams, replacing that field. An empty list shows and focuses the no-record
     * label.
     */
    @SuppressLint("NewApi")
    public void showStreamList(
            ArrayList<LiveCategory> streamList) {

        if (streamList != null) {
            noRecordShown = false;
            noRecordText.setVisibility(View.GONE);
            if (streamList.size() == 0) {
                if (noRecordText != null) {
                    noRecordShown = true;
                    noRecordText.setFocusable(true);
                    noRecordText.requestFocus();
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }
            channelAdapter = new StreamAdapter(this, streamList);
            channelAdapter.setNoRecordView(noRecordText);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // While a search filter is active the rows come from the adapter's
                        // filtered list, so position indexes into that list; otherwise it indexes
                        // currentStreams.
                        ArrayList<LiveCategory> filteredStreams = channelAdapter.getFilteredList();
                        if (skipNextSelection) {
                            skipNextSelection = false;
                        } else {
                            if (filteredStreams != null) {
                                final String streamEpgId = filteredStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                // Removing earlier posts before the 500 ms delay means fast
                                // scrolling loads only the guide of the row where focus stops.
                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);
                            } else {
                                // Without a filter the selected position indexes currentStreams
                                // directly.
                                final String streamEpgId = currentStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);

                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long l) {
                        // A click marks channels as present, which is what lets enterFullscreen
                        // proceed.
                        AppFlags.hasChannels = true;
                        ArrayList<LiveCategory> filteredStreams = channelAdapter.getFilteredList();
                        int selectedChannelNumber;

                        if (filteredStreams != null) {
                            selectedChannelNumber = Integer.parseInt(filteredStreams.get(i).getNum());
                            final String streamEpgId = filteredStreams.get(i).getEpgChannelId();
                            final String streamLogo = filteredStreams.get(i).getStreamIcon();
                            // A filtered row's position differs from its place in currentStreams,
                            // so it is mapped back by channel number. For example, the second
                            // search hit, channel 42 at index 17 of currentStreams, sets the
                            // player position, currentIndex and the saved position to 17.
                            int streamIndex = indexOfChannel(currentStreams, selectedChannelNumber);
                            // A different stream starts playing. Clicking the stream that is
                            // already playing enters fullscreen instead.
                            if (currentStreamId != Integer.parseInt(filteredStreams.get(i).getStreamId())) {

                                vlcPlayer.setPosition(streamIndex);
                                vlcPlayer.setTitle(filteredStreams.get(i).getNum() + " - " + filteredStreams.get(i).getName());

                                currentStreamId = Integer.parseInt(filteredStreams.get(i).getStreamId());
                                currentCategoryId = filteredStreams.get(i).getCategoryId();
                                currentCategoryName = filteredStreams.get(i).getCategoryName();

                                playbackHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();

                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNowPlayingEpg(streamEpgId, streamLogo);
                                    }
                                }, 300);

                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);

                                currentIndex = streamIndex;
                                vlcPlayer.cancelHideTimer();
                                vlcPlayer.startPlayback(streamPrefix, Integer.parseInt(filteredStreams.get(i).getStreamId()), allowedFormat, fullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                hideSeekbarOverlay();
                                if (currentVideoEditor != null) {
                                    currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(filteredStreams.get(i).getStreamId()));
                                    currentVideoEditor.apply();
                                }
                                if (currentVideoPositionEditor != null) {
                                    currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(streamIndex));
                                    currentVideoPositionEditor.apply();
                                }
                                // Redraws the rows after the playing stream changed.
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                // The clicked row is the stream already playing, so the click
                                // becomes a fullscreen request.
                                enterFullscreen();
                            }
                        } else {
                            // Without a filter the clicked position is already the currentStreams
                            // index, so no number lookup is needed.
                            selectedChannelNumber = Integer.parseInt(currentStreams.get(i).getNum());
                            final String streamEpgId = currentStreams.get(i).getEpgChannelId();
                            final String streamLogo = currentStreams.get(i).getStreamIcon();
                            if (currentStreamId != Integer.parseInt(currentStreams.get(i).getStreamId())) {

                                vlcPlayer.setPosition(i);
                                vlcPlayer.setTitle(currentStreams.get(i).getNum() + " - " + currentStreams.get(i).getName());

                                currentStreamId = Integer.parseInt(currentStreams.get(i).getStreamId());
                                currentCategoryId = currentStreams.get(i).getCategoryId();
                                currentCategoryName = currentStreams.get(i).getCategoryName();

                                currentIndex = i;
                                vlcPlayer.cancelHideTimer();
                                vlcPlayer.startPlayback(streamPrefix, Integer.parseInt(currentStreams.get(i).getStreamId()), allowedFormat, fullscreen);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;

                                playbackHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNowPlayingEpg(streamEpgId, streamLogo);
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(streamEpgId);
                                    }
                                }, 500);
                                hideSeekbarOverlay();
                                if (currentVideoEditor != null) {
                                    currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(i).getStreamId()));
                                    currentVideoEditor.apply();
                                }
                                if (currentVideoPositionEditor != null) {
                                    currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(i));
                                    currentVideoPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        }
                    }
                });
                // A long press opens a per-channel menu for favourites, external players and
                // recording. Returning true keeps the press from also counting as a click.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {

                        String streamTitle;
                        int streamId;
                        String catId;
                        ArrayList<LiveCategory> filteredStreams = channelAdapter.getFilteredList();

                        if (filteredStreams != null) {
                            catId = filteredStreams.get(i).getCategoryId();
                            streamId = Integer.parseInt(filteredStreams.get(i).getStreamId());
                            streamTitle = filteredStreams.get(i).getName();
                        } else {
                            catId = currentStreams.get(i).getCategoryId();
                            streamId = Integer.parseInt(currentStreams.get(i).getStreamId());
                            streamTitle = currentStreams.get(i).getName();
                        }
                        PopupMenu popup = new PopupMenu(NSTVLCPlayerSkyActivity.this, view);
                        popup.getMenuInflater()
                                .inflate(R.menu.menu_players_selection_with_fav, popup.getMenu());

                        // Exactly one of the add and remove favourite items is made visible: index
                        // 3 when the stream is already a favourite, otherwise index 2. Because the
                        // choice is by position, it depends on the item order of the inflated
                        // menu.
                        ArrayList<FavouriteStream> favChannel = favouritesStore.checkFavourite(streamId, catId, "live");
                        if (favChannel != null && favChannel.size() > 0) {
                            popup.getMenu().getItem(3).setVisible(true);
                        } else {
                            popup.getMenu().getItem(2).setVisible(true);
                        }

                        // Turns the title into a file-name style tag. Spaces become underscores,
                        // then everything except letters and digits is removed, which drops those
                        // underscores too; for example, News 24 HD! becomes news24hd.
                        String dataToPass = streamTitle;
                        dataToPass = dataToPass.replaceAll(" ", "_");

                        dataToPass = dataToPass.toLowerCase();

                        dataToPass = dataToPass.replaceAll("[^a-zA-Z0-9]", "");

                        dataToPass = dataToPass.toLowerCase();

                        final String finalDataToPass = dataToPass;
                        final int finalStreamId = streamId;
                        final String finalCatId = catId;
                        final String finalStreamTitle = streamTitle;

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.nav_add_to_fav:
                                        addToFavourites(finalCatId, finalStreamId, finalStreamTitle);
                                        break;
                                    // Playing in an external app first releases the built-in
                                    // player and detaches the adapter. It records the row in
                                    // currentIndex by channel number so onResume can return to it.
                                    case R.id.nav_play_with_mx:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        currentIndex = indexOfChannel(currentStreams, Integer.parseInt(filteredStreams.get(i).getNum()));
                                        // Passes the stream id with type live to
                                        // ToastHelper.playWithPlayer, naming the player through a
                                        // string resource; the empty strings fill its remaining
                                        // arguments.
                                        ToastHelper.playWithPlayer(appContext, appContext.getResources().getString(R.string.mx_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.release();
                                        }
                                        channelList.setAdapter(null);
                                        currentIndex = indexOfChannel(currentStreams, Integer.parseInt(filteredStreams.get(i).getNum()));
                                        ToastHelper.playWithPlayer(appContext, appContext.getResources().getString(R.string.vlc_player), finalStreamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_recording:
                                        // Recording needs the storage permission. When it is not
                                        // yet granted, the request is made and this choice does
                                        // nothing.
                                        if (checkStoragePermission()) {
                                            downloadStatusPrefs = getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
                                            String downloadStatus = downloadStatusPrefs.getString("downloadStatus", "");
                                            ToastHelper dlGuide = new ToastHelper();
                                            // The stored downloadStatus decides between showing
                                            // the running recording and starting a new one.
                                            if (downloadStatus.equals("processing")) {
                                                dlGuide.showRecordingInProgress(NSTVLCPlayerSkyActivity.this, finalDataToPass, allowedFormat, streamPrefix, finalStreamId);
                                            } else {
                                                dlGuide.startRecording(NSTVLCPlayerSkyActivity.this, finalDataToPass, allowedFormat, streamPrefix, finalStreamId);
                                            }
                                        }
                                        break;
                                    case R.id.nav_remove_from_fav:
                                        removeFromFavourites(finalCatId, finalStreamId, finalStreamTitle);
                                        break;
                                    default:
                                        break;
                                }

                                return false;
                            }
                        });
                        // Closing the menu puts the player's system-UI hiding back in place.
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.hideSystemUi();
                                }
                            }
                        });
                        popup.show();
                        return true;
                    }
                });
                // The separate search field filters the same adapter on every keystroke.
                searchEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (channelAdapter != null) {
                            channelAdapter.getFilter().filter(s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

            }
        } else {
            favouriteStreams = new ArrayList<>();
            channelAdapter = new StreamAdapter(this, favouriteStreams);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }
    }

    /**
     * Returns true when reading external storage is allowed. On API 23 and above a missing grant
     * sends a request with code 1 and returns false, so the caller's action does not run and must
     * be repeated after the user answers. Below API 23 it always returns true.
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
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Replaces the video with the no-channel status text by hiding the surface, the overlay and
     * the guide loader.
     */
    public void showNoChannelFound() {
        AppFlags.hasChannels = true;
        hideOverlayControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoaderLayout.setVisibility(View.GONE);
    }

    /**
     * Adds the step to the player's current subtitle delay, then refreshes the label and the
     * prefs. For example, 100000 plus -50000 gives 50000, shown as 50 ms.
     */
    public void shiftSubtitleDelay(long shiftDurationMicroSeconds) {
        long newSubtitleDelay = vlcPlayer.mediaPlayer.getSpuDelay() + shiftDurationMicroSeconds;
        vlcPlayer.mediaPlayer.setSpuDelay(newSubtitleDelay);
        refreshDelayLabel("subtitle");
    }

    /**
     * Same as shiftSubtitleDelay, but for the audio delay. No bound is applied, so repeated
     * presses keep growing or shrinking the value.
     */
    public void shiftAudioDelay(long shiftDurationMicroSeconds) {
        long newAudioDelay = vlcPlayer.mediaPlayer.getAudioDelay() + shiftDurationMicroSeconds;
        vlcPlayer.mediaPlayer.setAudioDelay(newAudioDelay);
        refreshDelayLabel("audio");
    }

    /**
     * Loads the favourites, dropping those in locked categories or missing from the channel table,
     * and shows them. It has the same delayed-adapter behaviour as loadLiveStreams.
     */
    public void loadFavouriteStreams(Boolean loadProgressBar) {
        if (currentStreams != null) {
            if (unlockedStreams != null) {
                currentStreams.clear();
                unlockedStreams.clear();
            }
        }
        // favouriteStreams is reset first because buildFavouriteStreams replaces it only when at
        // least one favourite resolves. With no favourites, an empty list is shown.
        favouriteStreams = new ArrayList<>();
        buildFavouriteStreams();
        if (categoryTitle != null) {
            categoryTitle.setText(getResources().getString(R.string.favourites));
            categoryTitle.setSelected(true);
        }
        currentStreams = favouriteStreams;
        if (loadProgressBar) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showStreamList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            showStreamList(currentStreams);
        }
    }

    // Refreshes the on-screen clock every half second until interrupted
    class ChannelClockTicker implements Runnable {
        @Override
        public void run() {
            // The loop ends only through interruption. Catching InterruptedException sets the flag
            // again, the while condition then sees it, and any other exception is ignored so the
            // clock keeps ticking.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    refreshClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Posts the clock update to the main thread, because the ticker calls it from its own thread
     * and views may only change on the main thread. The time comes from ToastHelper.getCurrentTime
     * and the date from ToastHelper.getCurrentDate applied to Date.toString().
     */
    public void refreshClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentTime = Calendar.getInstance().getTime().toString();
                    String timeNow = ToastHelper.getCurrentTime(appContext);
                    String dateNow = ToastHelper.getCurrentDate(currentTime);
                    if (timeText != null) {
                        timeText.setText(timeNow);
                    }
                    if (dateText != null) {
                        dateText.setText(dateNow);
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Loads the streams of currentCategoryId with no lock filtering and shows them; without a
     * repository the previous categoryStreams is reused. It has the same delayed-adapter behaviour
     * as loadLiveStreams.
     */
    public void loadCategoryStreams(Boolean loadProgressBar) {
        if (currentStreams != null) {
            if (unlockedStreams != null) {
                currentStreams.clear();
                unlockedStreams.clear();
            }
        }
        if (streamRepository != null) {
            categoryStreams = streamRepository.getStreamsByCategory(currentCategoryId, "live");
        }
        if (categoryTitle != null) {
            categoryTitle.setText(currentCategoryName);
            categoryTitle.setSelected(true);
        }
        currentStreams = categoryStreams;

        if (loadProgressBar) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showStreamList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            showStreamList(currentStreams);
        }
    }

    /**
     * Moves to the previous category with wrap-around; for example, in [All, Favourites, News,
     * Sports] index 0 goes to 3 and loads Sports. Landing on All reloads only when All is not
     * already shown. Landing on -1 loads favourites, and any other id loads that category.
     */
    public void selectPreviousCategory() {

        collapseSearchView();

        if (categoryIndex != 0) {
            categoryIndex = categoryIndex - 1;
        } else {
            categoryIndex = (categoryNavList.size() - 1);
        }

        if (categoryIndex == 0 && currentStreams != null) {
            if (!currentCategoryId.equals("0")) {
                currentCategoryId = "0";
                currentCategoryName = getResources().getString(R.string.all);
                loadLiveStreams(false);
            }
        } else if (categoryNavList != null && categoryNavList.size() > 0 && categoryIndex < categoryNavList.size()) {
            String catId = categoryNavList.get(categoryIndex).getCategoryId();
            String catName = categoryNavList.get(categoryIndex).getCategoryName();
            currentCategoryId = catId;
            currentCategoryName = catName;
            if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                loadFavouriteStreams(false);
            } else {
                loadCategoryStreams(false);
            }
        }
    }

    /**
     * Sends the Menu key to onKeyDown and onKeyUp directly, so releasing it opens the options menu
     * through onKeyUp. Every other key takes the normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {

            case KeyEvent.KEYCODE_MENU:

                if (down) {
                    return onKeyDown(keyCode, event);
                } else {
                    return onKeyUp(keyCode, event);
                }

            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Moves to the next category, wrapping from the last back to index 0. Unlike
     * selectPreviousCategory, landing on All always reloads it.
     */
    public void selectNextCategory() {

        collapseSearchView();
        if (categoryIndex != (categoryNavList.size() - 1)) {
            categoryIndex = categoryIndex + 1;
        } else {
            categoryIndex = 0;
        }
        if (categoryIndex == 0 && currentStreams != null) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            loadLiveStreams(false);
        } else if (categoryNavList != null && categoryNavList.size() > 0 && categoryIndex < categoryNavList.size()) {
            String catId = categoryNavList.get(categoryIndex).getCategoryId();
            String catName = categoryNavList.get(categoryIndex).getCategoryName();
            currentCategoryId = catId;
            currentCategoryName = catName;
            if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
                loadFavouriteStreams(false);
            } else {
                loadCategoryStreams(false);
            }
        }
    }

    /**
     * Turns the stored live favourites into LiveCategory rows, skipping those in locked categories
     * and those the channel table no longer holds. favouriteStreams is replaced only when at least
     * one row resolves; otherwise it keeps the value the caller set.
     */
    public void buildFavouriteStreams() {
        if (favouritesStore != null) {
            ArrayList<FavouriteStream> favstreamList = favouritesStore.getAllFavourites("live");
            ArrayList<FavouriteStream> filteredStreams = favstreamList;
            ArrayList<LiveCategory> liveStreams = new ArrayList<>();
            if (lockedCategoryIds != null) {
                // The lock list is read again each time, and the ids are appended to the existing
                // field list.
                lockedCategoryIds = loadLockedCategoryIds();
            }
            if (lockedCategoryIds != null && lockedCategoryIds.size() > 0
                    && favstreamList != null && favstreamList.size() > 0) {
                filteredStreams = filterSavedStreams(favstreamList, lockedCategoryIds);
            }
            for (FavouriteStream favouriteStream : filteredStreams) {
                // A new ChannelDatabase is opened for each favourite to fetch its row by category
                // and stream id. A null result means the stream is gone, and it is skipped.
                LiveCategory stream = new ChannelDatabase(appContext).getStreamByCategoryAndId(favouriteStream.getCategoryId(), String.valueOf(favouriteStream.getStreamId()));
                if (stream != null) {
                    liveStreams.add(stream);
                }
            }
            if (liveStreams != null) {
                if (liveStreams.size() != 0) {
                    favouriteStreams = liveStreams;

                }
            }
        }
    }

    /**
     * Hides the seek/time strip. In fullscreen the top bar is kept visible.
     */
    public void hideSeekbarOverlay() {
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (fullscreen) findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the top bar, transport controls and seek strip together. onClick and the key handlers
     * test the controls' visibility to decide whether a press acts or only reveals them.
     */
    public void showOverlayControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides all three overlay parts. Back and the centre key test the top bar's visibility to
     * choose between hiding the overlay and their other actions.
     */
    public void hideOverlayControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens a file chooser rooted at external storage once the storage permission is present. The
     * chosen file is delivered to onFileSelection.
     */
    public void openFolderPicker() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(appContext).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);
        }
    }

    /**
     * Flips a view between GONE and VISIBLE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Focus feedback for the track radio buttons. Gaining focus sets the checkbox selector
     * background, and losing it animates the scale back to 1 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View v;

        public FocusScaleListener(View view) {
            v = view;
        }

        private void animateScaleX(float scaleX) {
            ObjectAnimator scaler = ObjectAnimator.ofFloat(v, "scaleX", scaleX);
            scaler.setDuration(150);
            scaler.start();
        }

        private void animateScaleY(float scaleY) {
            ObjectAnimator scaler = ObjectAnimator.ofFloat(v, "scaleY", scaleY);
            scaler.setDuration(150);
            scaler.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + this.v.getTag());
                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));
            } else if (!hasFocus) {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }

    /**
     * Switches to fullscreen, but only once a channel has been chosen (AppFlags.hasChannels). It
     * hides the toolbar, list and side panels and makes the video box fill its parent. It removes
     * the video box click so taps do not call this again, shows the overlay with a fresh
     * seven-second hide, and focuses pause while playing or play otherwise so the centre key hits
     * the visible button.
     */
    public void enterFullscreen() {
        if (AppFlags.hasChannels) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }
            vlcPlayer.hideSystemUi();
            findViewById(R.id.app_video_box).setOnClickListener(null);
            hideableLayout1.setVisibility(View.GONE);
            hideableLayout4.setVisibility(View.GONE);
            hideableLayout5.setVisibility(View.GONE);
            hideableLayout6.setVisibility(View.GONE);
            footerInfoLayout.setVisibility(View.GONE);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            playerParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            playerParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(playerParams);
            DisplayMetrics metricsB = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metricsB);
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoSurface.setLayoutParams(videoParams);
            settingsLayout.setVisibility(View.GONE);
            fullscreen = true;
            vlcPlayer.setFullscreen(fullscreen);
            cancelControlsHide();
            showOverlayControls();
            scheduleControlsHide();
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        }
    }

    /**
     * In fullscreen, the first Back hides a visible overlay and the next one returns to the
     * windowed layout. Outside fullscreen, Back leaves the activity with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (fullscreen) {
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideOverlayControls();
            } else {
                if (rlToolbar != null) {
                    rlToolbar.setVisibility(View.VISIBLE);
                }
                restoreWindowedLayout();
                hideOverlayControls();
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Handles the overlay buttons, category arrows and video box. Transport buttons act only when
     * the controls are already visible. A press while they are hidden just shows them, and in both
     * cases the seven-second hide restarts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    showAudioSubtitlePopup(appContext);
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            // The aspect ratio changes only while the player is playing.
                            vlcPlayer.toggleAspectRatio();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (playButton != null) {
                            vlcPlayer.mediaPlayer.play();
                            showPauseControl();
                            pauseButton.requestFocus();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        if (pauseButton != null) {
                            vlcPlayer.mediaPlayer.pause();
                            showPlayControl();
                            playButton.requestFocus();
                        }
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            // Shows or hides the app bar and moves focus into it.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;

            // Next channel: the title changes at once, but startPlayback is posted 1500 ms later
            // after earlier posts are cleared. So three quick presses from row 2 start only row 5.
            // restoreSelection makes the windowed layout reselect this row later.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        controlsHandler.removeCallbacksAndMessages(null);
                        restoreSelection = true;
                        nextChannel();
                        // pos is read after nextChannel and captured as final because the delayed
                        // Runnables use it when they run.
                        final int pos = vlcPlayer.getPosition();
                        String streamName;
                        String streamNumber;
                        if (currentStreams != null) {
                            // Skips the update when the player position lies beyond the current
                            // list.
                            if (pos <= (currentStreams.size() - 1)) {
                                streamName = currentStreams.get(pos).getName();
                                streamNumber = currentStreams.get(pos).getNum();
                                vlcPlayer.setTitle(streamNumber + " - " + streamName);
                                vlcPlayer.cancelHideTimer();
                                controlsHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.startPlayback(streamPrefix, Integer.parseInt(currentStreams.get(pos).getStreamId()), allowedFormat, fullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                    }
                                }, 1500);
                                playbackHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNowPlayingEpg(currentStreams.get(pos).getEpgChannelId(), currentStreams.get(pos).getStreamIcon());
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(currentStreams.get(pos).getEpgChannelId());
                                    }
                                }, 500);
                                // The stream id, saved id and saved position change immediately,
                                // before the delayed playback starts.
                                currentStreamId = Integer.parseInt(currentStreams.get(pos).getStreamId());
                                if (currentVideoEditor != null) {
                                    currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(pos).getStreamId()));
                                    currentVideoEditor.apply();
                                }
                                if (currentVideoPositionEditor != null) {
                                    currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(pos));
                                    currentVideoPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            // Mirror of the next case using previousChannel, with the same 1500 ms debounced
            // start.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        controlsHandler.removeCallbacksAndMessages(null);
                        previousChannel();
                        restoreSelection = true;
                        final int pos = vlcPlayer.getPosition();
                        String streamName;
                        String streamNumber;
                        if (currentStreams != null) {
                            if (pos <= (currentStreams.size() - 1)) {
                                streamName = currentStreams.get(pos).getName();
                                streamNumber = currentStreams.get(pos).getNum();
                                vlcPlayer.setTitle(streamNumber + " - " + streamName);
                                vlcPlayer.cancelHideTimer();
                                controlsHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vlcPlayer.startPlayback(streamPrefix, Integer.parseInt(currentStreams.get(pos).getStreamId()), allowedFormat, fullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                    }
                                }, 1500);
                                playbackHandler.removeCallbacksAndMessages(null);
                                showEpgLoading();
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateNowPlayingEpg(currentStreams.get(pos).getEpgChannelId(), currentStreams.get(pos).getStreamIcon());
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(currentStreams.get(pos).getEpgChannelId());
                                    }
                                }, 500);
                                currentStreamId = Integer.parseInt(currentStreams.get(pos).getStreamId());
                                if (currentVideoEditor != null) {
                                    currentVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(pos).getStreamId()));
                                    currentVideoEditor.apply();
                                }
                                if (currentVideoPositionEditor != null) {
                                    currentVideoPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(pos));
                                    currentVideoPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                }
                break;

            case R.id.btn_category_back:
                selectPreviousCategory();
                break;

            case R.id.btn_category_fwd:
                selectNextCategory();
                break;
            case R.id.app_video_box:
                enterFullscreen();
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
     * Builds the whole screen: window flags, prefs, stream base URL, views and listeners, the
     * player, the clock thread and the category ring. It picks currentCategoryId and categoryIndex
     * but starts no playback; onResume does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        appContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsSecondary = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        currentVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        currentVideoEditor = currentVideoPrefs.edit();
        currentVideoPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        currentVideoPositionEditor = currentVideoPositionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");

        String serverPort = loginPrefs.getString("serverPort", "");

        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        int openedCategoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);
        getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        getIntent().getStringExtra("VIDEO_TITLE");
        getIntent().getStringExtra("EPG_CHANNEL_ID");
        getIntent().getStringExtra("EPG_CHANNEL_LOGO");

        streamBaseUrl = "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";
        streamPrefix = ToastHelper.prepareStreamUrl(streamBaseUrl);

        streamRepository = new ChannelDatabase(this);
        favouritesStore = new FavouritesStore(appContext);
        // These handlers attach to the main thread's looper, so every Runnable they post runs on
        // the UI thread.
        controlsHandler = new Handler();
        autoHideHandler = new Handler();
        epgHandler = new Handler();
        playbackHandler = new Handler();
        channelJumpHandler = new Handler();
        epgProgressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        nowProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryFwdButton = findViewById(R.id.btn_category_fwd);
        categoryTitle = findViewById(R.id.tv_categories_view);
        categoryRecycler = findViewById(R.id.my_recycler_view);
        loadingBar = findViewById(R.id.pb_loader);
        mainToolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyPlayerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideableLayout1 = findViewById(R.id.ll_layout_to_hide_1);
        hideableLayout4 = findViewById(R.id.ll_layout_to_hide_4);
        hideableLayout5 = findViewById(R.id.rl_layout_to_hide_5);
        hideableLayout6 = findViewById(R.id.rl_layout_to_hide_6);
        footerInfoLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);
        epgBox1 = findViewById(R.id.ll_epg1_box);
        epgBox2 = findViewById(R.id.ll_epg2_box);
        epgBox3 = findViewById(R.id.ll_epg3_box);
        epgBox4 = findViewById(R.id.ll_epg4_box);
        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoaderLayout = findViewById(R.id.ll_epg_loader);
        epgDate1 = findViewById(R.id.tv_epg1_date);
        epgDate2 = findViewById(R.id.tv_epg2_date);
        epgDate3 = findViewById(R.id.tv_epg3_date);
        epgDate4 = findViewById(R.id.tv_epg4_date);
        epgProgram1 = findViewById(R.id.tv_epg1_program);
        epgProgram2 = findViewById(R.id.tv_epg2_program);
        epgProgram3 = findViewById(R.id.tv_epg3_program);
        epgProgram4 = findViewById(R.id.tv_epg4_program);
        dateText = findViewById(R.id.date);
        timeText = findViewById(android.support.v4.R.id.time);
        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginRightText = findViewById(R.id.tv_video_margin_right);
        overlayInfoText = findViewById(R.id.player_overlay_info);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        appChannelJumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listLoader = findViewById(R.id.pb_listview_loader);
        surfaceHolder = videoSurface.getHolder();

        vlcPlayer = new VlcPlayer(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);

        mainToolbar.inflateMenu(R.menu.menu_search);
        appBarLayout.requestFocusFromTouch();
        setSupportActionBar(mainToolbar);

        ChannelClockTicker channelClockTicker = new ChannelClockTicker();

        // The clock runs on its own thread until onDestroy interrupts it.
        clockThread = new Thread(channelClockTicker);
        clockThread.start();

        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        // Time strings in both guides use the pattern saved under timeFormat.
        timeFormatter = new SimpleDateFormat(timeFormat);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        fullscreen = false;
        if (!fullscreen) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }

        channelList = findViewById(R.id.lv_ch);

        searchEdit = findViewById(R.id.et_search);

        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryFwdButton.setOnClickListener(this);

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
        middleLayout = findViewById(R.id.middle);

        navCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();
        categoryNavList = new ArrayList<>();
        spareCategories = new ArrayList<>();
        unlockedStreams = new ArrayList<>();
        filteredLiveStreams = new ArrayList<>();
        currentStreams = new ArrayList<>();
        spareStreams = new ArrayList<>();
        categoryStreams = new ArrayList<>();
        unusedStreams = new ArrayList<>();
        emptyStreams = new ArrayList<>();
        categories = streamRepository.getAllLiveCategories();
        Category allCategory = new Category();
        Category favCategory = new Category();
        Category uncatCategory = new Category();
        allCategory.setCategoryId("0");
        allCategory.setCategoryName(getResources().getString(R.string.all));
        favCategory.setCategoryId("-1");
        favCategory.setCategoryName(getResources().getString(R.string.favourites));
        // Uncategorised streams get their own entry only when category -2 holds at least one live
        // stream. It is inserted at the front, before All and Favourites are added.
        uncategorizedCount = streamRepository.getStreamCount("-2", "live");
        if (uncategorizedCount != 0) {
            if (uncategorizedCount > 0) {
                uncatCategory.setCategoryId("-2");
                uncatCategory.setCategoryName(getResources().getString(R.string.uncategories));
                categories.add(0, uncatCategory);
            }
        }
        int lockedCount = streamRepository.getLockedCategoryCount();
        lockedCategoryIds = loadLockedCategoryIds();
        // With locks, unlocked categories are appended to navCategories and that same list gets
        // All and Favourites in front, so categoryNavList becomes All, Favourites, then the
        // unlocked ones. Without locks the repository list itself gets them, e.g. [All,
        // Favourites, Uncategorised, News].
        if (lockedCount > 0 && categories != null) {
            if (lockedCategoryIds != null) {
                filteredCategories = excludeCategories(categories, lockedCategoryIds);
            }
            navCategories.add(0, allCategory);
            navCategories.add(1, favCategory);
            categoryNavList = filteredCategories;
        } else if (categories != null) {
            categories.add(0, allCategory);
            categories.add(1, favCategory);
            categoryNavList = categories;
        }
        // Starting category from the intent: 0 selects All at index 0, -1 Favourites at index 1,
        // and -2 uncategorised at index 2, its position when it was added. Any other value looks
        // up the opened stream's category and its index in the ring, keeping index 0 when no match
        // is found.
        if (openedCategoryId == 0) {
            currentCategoryId = "0";
            currentCategoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (openedCategoryId == -1) {
            currentCategoryId = "-1";
            currentCategoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (openedCategoryId == -2) {
            currentCategoryId = "-2";
            currentCategoryName = getResources().getString(R.string.uncategories);
            categoryIndex = 2;
        } else {
            ArrayList<LiveCategory> chosenStream = streamRepository.getStreamsByStreamId(openedStreamId);
            if (chosenStream != null) {
                if (chosenStream.size() > 0) {
                    currentCategoryId = chosenStream.get(0).getCategoryId();
                    currentCategoryName = chosenStream.get(0).getCategoryName();
                    if (categoryNavList != null) {
                        for (int i = 0; i < categoryNavList.size(); i++) {
                            if (categoryNavList.get(i).getCategoryId().equals(currentCategoryId)) {
                                categoryIndex = i;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A click on the player screen's root layout enters fullscreen.
        skyPlayerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterFullscreen();
            }
        });
    }

    /**
     * Inflates the search menu into the toolbar and keeps the menu for the Menu key. It remembers
     * the item with id empty from the second item's submenu and centres the toolbar's action menu
     * views vertically. The menu must have a submenu at index 1.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mainToolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        for (int i = 0; i < mainToolbar.getChildCount(); i++) {
            if (mainToolbar.getChildAt(i) instanceof ActionMenuView) {
                // The toolbar's children are scanned because the action menu view is created by
                // the toolbar itself; its gravity is set to centre vertically.
                Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) mainToolbar.getChildAt(i).getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
            }
        }
        return true;
    }

    /**
     * Stops the clock thread, releases the player and detaches the list adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clockThread.interrupt();
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Channel up and down change channel only in fullscreen, yet both keys are consumed outside
     * fullscreen too. showOverlayControls runs before performClick, so the next/previous handler
     * finds the controls visible and acts on the first press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getRepeatCount() == 0) {

        }
        event.getAction();

        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (fullscreen) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (fullscreen) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                }
                break;

            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Set to false when Up is released while the toolbar has focus. This stops Left and Right from
     * switching categories while the user moves inside the toolbar; Down sets it back to true.
     */
    boolean navigationEnabled = true;

    /**
     * Most remote keys act on key-up. isKeyStart is true for the first event of a press and false
     * for auto-repeats.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isKeyStart = event.getRepeatCount() == 0;
        switch (keyCode) {

            // In fullscreen, Left and Right only restart the overlay's hide timer; in the windowed
            // layout they switch category.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (navigationEnabled) {
                    if (fullscreen) {
                        cancelControlsHide();
                        scheduleControlsHide();
                    } else {
                        selectNextCategory();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (navigationEnabled) {
                    if (fullscreen) {
                        cancelControlsHide();
                        scheduleControlsHide();
                    } else {
                        selectPreviousCategory();
                    }
                }
                break;


            // Up in fullscreen reveals the overlay and moves to the next channel, relying on the
            // same visible-controls order as the channel keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mainToolbar.hasFocus()) navigationEnabled = false;
                if (fullscreen) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;

            // Down in fullscreen moves to the previous channel. In the windowed layout it leaves
            // the toolbar, collapsing an open search, and gives focus back to the list.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (fullscreen) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                } else {
                    if (!navigationEnabled) {
                        collapseSearchView();
                    }
                    navigationEnabled = true;
                    channelList.requestFocus();
                }
                break;

            // Centre or Enter in fullscreen toggles the overlay, using the top bar's visibility as
            // the state. When showing the overlay, it focuses pause or play to match playback.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (fullscreen) {
                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hideOverlayControls();
                    } else {
                        cancelControlsHide();
                        showOverlayControls();
                        scheduleControlsHide();
                        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                            pauseButton.requestFocus();
                        } else {
                            playButton.requestFocus();
                        }
                    }
                }
                break;

            // Stop and Pause both pause, but only on the first event of a press and only while
            // playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isKeyStart) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelControlsHide();
                            showOverlayControls();
                            scheduleControlsHide();
                            vlcPlayer.mediaPlayer.pause();
                            showPlayControl();
                            playButton.requestFocus();
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            // Toggle keys: a first press while paused starts playback, and any other case with a
            // player, repeats included, pauses.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isKeyStart && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseControl();
                    pauseButton.requestFocus();
                } else if (vlcPlayer.mediaPlayer != null) {
                    cancelControlsHide();
                    showOverlayControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayControl();
                    playButton.requestFocus();
                }
                break;

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits count only in fullscreen. Each digit restarts the three-second timer and
                // shows the buffer, so typing 1, 0, 5 looks up channel 105 three seconds after the
                // 5.
                if (fullscreen) {
                    channelJumpHandler.removeCallbacksAndMessages(null);
                    if (keyCode == KeyEvent.KEYCODE_0) digitBuffer.append(0);
                    else if (keyCode == KeyEvent.KEYCODE_1) digitBuffer.append(1);
                    else if (keyCode == KeyEvent.KEYCODE_2) digitBuffer.append(2);
                    else if (keyCode == KeyEvent.KEYCODE_3) digitBuffer.append(3);
                    else if (keyCode == KeyEvent.KEYCODE_4) digitBuffer.append(4);
                    else if (keyCode == KeyEvent.KEYCODE_5) digitBuffer.append(5);
                    else if (keyCode == KeyEvent.KEYCODE_6) digitBuffer.append(6);
                    else if (keyCode == KeyEvent.KEYCODE_7) digitBuffer.append(7);
                    else if (keyCode == KeyEvent.KEYCODE_8) digitBuffer.append(8);
                    else if (keyCode == KeyEvent.KEYCODE_9) digitBuffer.append(9);
                    appChannelJumpText.setText(digitBuffer.toString());
                    channelJumpLayout.setVisibility(View.VISIBLE);
                    // After three seconds without further digits, jump to the typed channel number
                    channelJumpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            jumpedChannelNumber = digitBuffer.toString();
                            appChannelJumpText.setText("");
                            channelJumpLayout.setVisibility(View.GONE);

                            // The number is matched among live streams, and the buffer is emptied
                            // right after reading so the next digits start a new number.
                            final ArrayList<LiveCategory> channelJumpStreams = streamRepository.getStreamsByNumber(jumpedChannelNumber, "live");
                            digitBuffer.setLength(0);
                            if (channelJumpStreams != null) {
                                if (channelJumpStreams.size() != 0) {
                                    boolean unlocked;
                                    // A number whose streams include a locked category is treated
                                    // as not found.
                                    if (streamRepository.getLockedCategoryCount() > 0 && channelJumpStreams != null
                                            && lockedCategoryIds != null) {
                                        unlocked = !containsAnyCategory(channelJumpStreams, lockedCategoryIds);
                                    } else {
                                        unlocked = true;
                                    }
                                    if (unlocked) {
                                        // A jump switches the remembered category to All and flags
                                        // a number-based reselection. Back in the windowed layout,
                                        // All is reloaded and this channel's row is selected.
                                        restoreSelection = true;
                                        selectByNumber = true;
                                        currentCategoryId = "0";
                                        cancelControlsHide();
                                        showOverlayControls();
                                        scheduleControlsHide();
                                        // Only the first stream carrying that number is played.
                                        final String selectedChannelId = channelJumpStreams.get(0).getStreamId();
                                        final String selectedChannelTitle = channelJumpStreams.get(0).getName();
                                        final String streamEpgId = channelJumpStreams.get(0).getEpgChannelId();
                                        String streamLogo = channelJumpStreams.get(0).getStreamIcon();
                                        vlcPlayer.setTitle(jumpedChannelNumber + " - " + selectedChannelTitle);
                                        vlcPlayer.cancelHideTimer();
                                        vlcPlayer.startPlayback(streamPrefix, Integer.parseInt(selectedChannelId), allowedFormat, fullscreen);
                                        vlcPlayer.retryCount = 0;
                                        vlcPlayer.retrying = false;
                                        playbackHandler.removeCallbacksAndMessages(null);
                                        showEpgLoading();
                                        // Here the now/next strip and the guide are refreshed
                                        // immediately instead of through the delayed handlers,
                                        // though pending posts are still cleared.
                                        updateNowPlayingEpg(streamEpgId, streamLogo);
                                        epgHandler.removeCallbacksAndMessages(null);
                                        epgLoaderLayout.setVisibility(View.VISIBLE);
                                        loadEpgForChannel(streamEpgId);
                                        currentStreamId = Integer.parseInt(selectedChannelId);
                                        if (currentVideoEditor != null) {
                                            currentVideoEditor.putString("currentlyPlayingVideo", selectedChannelId);
                                            currentVideoEditor.apply();
                                        }
                                        channelAdapter.notifyDataSetChanged();
                                        channelJumpStreams.clear();
                                    } else {
                                        // The not-found message stays visible for one second.
                                        appChannelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                        channelJumpLayout.setVisibility(View.VISIBLE);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                appChannelJumpText.setText("");
                                                channelJumpLayout.setVisibility(View.GONE);
                                            }
                                        }, 1000);
                                    }
                                } else {
                                    appChannelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                    channelJumpLayout.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            appChannelJumpText.setText("");
                                            channelJumpLayout.setVisibility(View.GONE);
                                        }
                                    }, 1000);
                                }
                            } else {
                                appChannelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        appChannelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        }
                    }, 3000);
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isKeyStart) {
                    if (vlcPlayer.mediaPlayer != null) {
                        if (!vlcPlayer.mediaPlayer.isPlaying()) {
                            cancelControlsHide();
                            showOverlayControls();
                            scheduleControlsHide();
                            vlcPlayer.mediaPlayer.play();
                            showPauseControl();
                            pauseButton.requestFocus();
                        }
                    }
                }
                break;

            // The Menu key opens the item with id empty through the menu kept in
            // onCreateOptionsMenu.
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                break;

            default:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Every choice first collapses the search. Home opens the dashboard and finishes this screen,
     * and settings opens on top of it. Logout and both refresh actions ask for confirmation first.
     * Search wires the SearchView filter and returns true at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        collapseSearchView();
        searchMenuItem = item;
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent intent = new Intent(this, NewDashboardActivity.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        if (id == R.id.action_logout1) {
            if (appContext != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AlertDialogCustom);
                builder.setTitle(getResources().getString(R.string.logout_title))
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToastHelper.logout(appContext);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
        if (id == R.id.action_search) {

            searchView = (SearchView) MenuItemCompat.getActionView(item);

            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // The one event after collapseSearchView is skipped. Otherwise the adapter is
                    // filtered, unless the no-stream label is showing.
                    if (suppressQueryChange) {
                        suppressQueryChange = false;
                    } else {
                        noRecordText.setVisibility(View.GONE);
                        if (channelAdapter != null) {
                            if (noStreamText != null) {
                                if (noStreamText.getVisibility() != View.VISIBLE) {

                                    channelAdapter.getFilter().filter(newText);
                                }
                            }
                        }
                    }

                    return false;
                }
            });
            return true;
        }

        if (id == R.id.menu_load_channels_vod1) {
            AlertDialog.Builder channelsReloadConfirmation = new AlertDialog.Builder(this);
            channelsReloadConfirmation.setTitle(appContext.getResources().getString(R.string.confirm_to_refresh));
            channelsReloadConfirmation.setMessage(appContext.getResources().getString(R.string.do_you_want_toproceed));
            channelsReloadConfirmation.setIcon(R.drawable.questionmark);
            channelsReloadConfirmation.setPositiveButton(appContext.getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastHelper.loadChannelsAndVod(appContext);
                        }
                    });
            channelsReloadConfirmation.setNegativeButton(appContext.getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            channelsReloadConfirmation.show();
        }

        if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder epgReloadConfirmation = new AlertDialog.Builder(this);
            epgReloadConfirmation.setTitle(appContext.getResources().getString(R.string.confirm_to_refresh));
            epgReloadConfirmation.setMessage(appContext.getResources().getString(R.string.do_you_want_toproceed));
            epgReloadConfirmation.setIcon(R.drawable.questionmark);
            epgReloadConfirmation.setPositiveButton(appContext.getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ToastHelper.loadTvGuide(appContext);
                        }
                    });
            epgReloadConfirmation.setNegativeButton(appContext.getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            epgReloadConfirmation.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every resume reloads the list for currentCategoryId with the loader and restarts playback at
     * currentIndex, because onStop released the player. An empty list clears AppFlags.hasChannels
     * and shows the no-channel status instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ToastHelper.appResumed(appContext);
        collapseSearchView();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
        }
        if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("0")) {
            loadLiveStreams(true);
            if (currentStreams.size() == 0) {
                AppFlags.hasChannels = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAtIndex(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else if (currentCategoryId != null && !currentCategoryId.equals("") && currentCategoryId.equals("-1")) {
            loadFavouriteStreams(true);
            if (currentStreams.size() == 0) {
                AppFlags.hasChannels = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAtIndex(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else {
            loadCategoryStreams(true);
            if (currentStreams.size() == 0) {
                AppFlags.hasChannels = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAtIndex(currentStreams);
            } else {
                showNoChannelFound();
            }
        }

    }

    /**
     * Passes the fullscreen state to the player, then releases the player and detaches the list
     * adapter; onResume builds both again.
     */
    @Override
    protected void onStop() {
        vlcPlayer.setFullscreen(fullscreen);
        if (vlcPlayer != null) {
            vlcPlayer.release();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
        super.onStop();
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {

        dialog.getTag();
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
}
