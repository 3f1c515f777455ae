/*
 * Plays a list of series episodes full-screen through a VLC-backed player, with on-screen controls
 * driven by touch clicks and remote-control keys. onCreate reads the login preferences and the
 * episode list from SeriesRepository, builds the base stream address and the player, and wires
 * every control to the single onClick dispatcher; onResume then starts the episode matching the
 * opened stream id and shows the controls. Most key handlers call performClick on a control, so
 * keys and clicks share one code path, and nearly every action restarts a 7-second auto-hide
 * timer. Previous/next wrap around the list and start playback after a 1.5-second debounce, while
 * track choices, delays, the current episode and the resume time are written to SharedPreferences.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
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
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.SeriesRepository;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.database.FavouritesStore;
import com.brivetor.tvlatinauk.model.pojo.Episode;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer3;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for every control, its own file-chooser callback for
 * subtitle browsing and a surface callback whose three methods are empty.
 */
public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback
{
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SeekBar seekBar;
    ProgressBar loadingBar;
    ChannelDatabase channelDatabase;
    RecyclerView recyclerView;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioText;
    TextView noSubtitleText;
    // Audio/subtitle delay controls
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    // Quick seek overlay for fast-forward / rewind
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    /**
     * Holds only the delayed episode start posted by previous/next, so clearing it cancels a start
     * that has not fired yet; that happens before each new previous/next press and in onStop.
     */
    Handler mainHandler;
    public Context activity;
    private FavouritesStore database;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor positionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    VlcVideoPlayer3 player;
    /**
     * Holds only the 7-second auto-hide runnable, which is why cancelAutoHide can clear every
     * callback on it without touching anything else.
     */
    Handler hideHandler;
    /**
     * seekHandler applies the summed seek one second after the last rewind/forward press; this
     * handler hides the seek overlay three seconds after that seek.
     */
    Handler seekResetHandler;
    Handler seekHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsAlt;
    private SharedPreferences formatPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences positionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormat;
    private static SharedPreferences timeFormatPrefs;
    private ArrayList<Category> favoriteList, recentList, historyList;
    private ArrayList<LiveCategory> liveCategories, movieCategories, seriesCategories,catchupCategories,radioCategories;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    /**
     * Parsed id of the episode that is playing or about to start after the previous/next delay.
     */
    public int currentVideoId;
    public boolean autoPlayEnabled = true;
    public long controlsDelayMs = 2500L;
    public boolean resumeOnStart = true;
    public boolean startPlaying = true;
    public boolean advancing = false; // set once prev/next is pressed
    public boolean subtitlesEnabled = true;
    boolean seeking = false;
    /**
     * Pending seek in milliseconds, summed from rewind (minus 10 000) and forward (plus 10 000)
     * presses made less than one second apart; it is set back to zero once the seek is applied.
     */
    private int seekOffsetMs = 0;
    private int currentVideoNum = 0;
    /**
     * Episode id that onResume plays; it starts as the intent extra and is replaced by every
     * previous/next choice, so coming back to the activity reopens the last chosen episode.
     */
    private int openedStreamId = -1;
    private ArrayList<String> pendingNames = new ArrayList<String>();
    /**
     * Every position kept by the player is treated as an index into this list; it is replaced in
     * onCreate by the repository's list.
     */
    private List<Episode> episodeList = new ArrayList<Episode>();
    private String baseUrl = "";
    public String streamUrl;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, otherwise Android throws,
        // so this stays ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activity = NSTVLCPlayerSeriesActivity.this;
        // Both handles read the same preference file; the first supplies the user name, password,
        // server and port used to build the base address below.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = activity.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();
        String userName = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");
        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent; indexOfStreamId then resolves to the first
        // episode unless some episode really has id 0.
        openedStreamId = intent.getIntExtra("OPENED_STREAM_ID", 0);
        currentVideoNum = intent.getIntExtra("VIDEO_NUM", 0);
        intent.getStringExtra("STREAM_TYPE");
        intent.getStringExtra("VIDEO_TITLE");
        // The list is taken once at creation; previous/next and onResume all index into this same
        // list, so it must not change size while the activity runs.
        episodeList = SeriesRepository.getInstance().getEpisodes();
        // Joins the scheme, server, port, the series path segment, user name and password, each
        // separated by a slash and ending with a slash; empty preferences give empty segments, not
        // an error.
        baseUrl = "http://" + serverUrl + ":" + port + "/series/" + userName + "/" + password + "/";
        streamUrl = ToastHelper.prepareStreamUrl(baseUrl);
        channelDatabase = new ChannelDatabase(this);
        database = new FavouritesStore(activity);
        mainHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        loadingBar = findViewById(R.id.progressBar);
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
        // The holder and the video surface are both handed to the player, together with the
        // subtitle surface, the text display and the seek bar it updates.
        surfaceHolder = videoSurface.getHolder();
        // ==================== libVLC setup ====================
        player = new VlcVideoPlayer3(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        // Initialize search bar
        toolbar.inflateMenu(R.menu.menu_search_only);
        // Focus goes to the toolbar area first so a remote's first key press lands inside the
        // activity.
        appBar.requestFocusFromTouch();
        // timeFormatPrefs is static, so every instance of this activity shares the handle last
        // assigned here.
        timeFormatPrefs = activity.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatString);
        // ==================== Buttons / UI ====================
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        // Each remaining control is wired only when present, but showPauseButton, showPlayButton
        // and the focus calls later dereference play and pause directly, so those two views must
        // exist.
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) forwardButton.setOnClickListener(this);
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) rewindButton.setOnClickListener(this);
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) aspectButton.setOnClickListener(this);
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);
        middleLayout = findViewById(R.id.middle);
        favoriteList = new ArrayList<Category>();
        recentList = new ArrayList<Category>();
        historyList = new ArrayList<Category>();
        liveCategories = new ArrayList<LiveCategory>();
        movieCategories = new ArrayList<LiveCategory>();
        seriesCategories = new ArrayList<LiveCategory>();
        catchupCategories = new ArrayList<LiveCategory>();
        radioCategories = new ArrayList<LiveCategory>();
        // The stored resume time is reset to "0" on every creation; onStop later overwrites it
        // with the playback time in milliseconds and a back press resets it again.
        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }// onCreate End

    // Utility: toggle visibility of a view
    public void toggleView(View v) {
        // Only GONE and VISIBLE are swapped; a view that is INVISIBLE is left unchanged.
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Linear scan that parses every episode id as an int, so a non-numeric id throws
     * NumberFormatException. Example: ids "101", "102", "103" and id 102 give index 1; id 999
     * matches nothing and gives 0, the first episode.
     */
    private int indexOfStreamId(List<Episode> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (Integer.parseInt(list.get(i).getId()) == id) return i;
        }
        return 0; // fallback
    }

    /**
     * Starts the episode whose id is streamId, or the first episode when none matches, and does
     * nothing on a null or empty list. It records the episode id and list index in preferences,
     * sets the title to "id - title" and hands the base stream address, id and suffix to the
     * player.
     */
    private void playEpisode(List<Episode> movieList, int streamId) {
        if (movieList == null || movieList.size() <= 0) return;
        int index = indexOfStreamId(movieList, streamId);
        String name = movieList.get(index).getTitle();
        String vodId = movieList.get(index).getId();
        int id = Integer.parseInt(movieList.get(index).getId());
        String suffix = movieList.get(index).getSuffix();
        // The player's position must be set before playback, because playPrevious and playNext
        // step from it.
        player.setPosition(index);
        if (playingVideoEditor != null) {
            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(movieList.get(index).getId()));
            playingVideoEditor.apply();
        }
        if (positionEditor != null) {
            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
            positionEditor.apply();
        }
        currentVideoId = id;
        player.setTitle(vodId + " - " + name);
        // The flags are set after play() is called; this is the only path that sets restoreSeek to
        // true, while previous/next set it to false.
        player.play(streamUrl, id, suffix, startPlaying);
        player.restoreSeek = true;
        player.lengthKnown = false;
        player.retryCount = 0; player.retrying = false;
        // Hide controls after start
        hideControls();
    }

    /**
     * Posts one hide after 7000 ms; it does not cancel an earlier post itself, so callers always
     * call cancelAutoHide first, otherwise two timers would run and the earlier one would hide the
     * controls early.
     */
    private void scheduleAutoHide() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelAutoHide() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The top box is the view the key handlers and back press test for visibility, and the
     * controls container is the one onClick tests, so all three must be shown and hidden together.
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
     * Play and pause share one slot: exactly one of the two is visible, matching what a press
     * would do next.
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
     * Only moves the player's position, wrapping from the first episode to the last; onClick then
     * starts the episode at the new position. Example: with 5 episodes, position 0 becomes 4 and
     * position 3 becomes 2.
     */
    private void playPrevious() {
        int index = player.getPosition();
        if (index == 0) {
            player.setPosition(episodeList.size()-1);
        } else {
            player.setPosition(index - 1);
        }
    }

    /**
     * Mirror of playPrevious: with 5 episodes, position 4 wraps to 0 and position 1 becomes 2.
     * Playback itself is started by the caller.
     */
    private void playNext() {
        int index = player.getPosition();
        if (index == (episodeList.size() - 1)) {
            player.setPosition(0);
        } else {
            player.setPosition(index + 1);
        }
    }

    // Audio delay step, in microseconds
    public void adjustAudioDelay(long deltaMicros) {
        long current = player.mediaPlayer.getAudioDelay();
        long newDelay = current + deltaMicros;
        player.mediaPlayer.setAudioDelay(newDelay);
        updateDelayLabel("audio");
    }

    // Subtitle delay step, in microseconds
    public void adjustSubtitleDelay(long deltaMicros) {
        long current = player.mediaPlayer.getSpuDelay();
        long newDelay = current + deltaMicros;
        player.mediaPlayer.setSpuDelay(newDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * Used when the episode list is empty: the surface is hidden and the status text shows the
     * no-channel message instead of any video.
     */
    public void showEmptyState() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Called from onResume after the episode has started: it hides the system UI, stretches the
     * video surface to fill its FrameLayout parent, hides the settings layout and passes
     * startPlaying to the player's paused state before showing the controls.
     */
    public void preparePlayback() {
        player.hideSystemUi();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Full-screen the video surface
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        videoSurface.setLayoutParams(lp);
        // Hide settings layout
        settingsLayout.setVisibility(View.GONE);
        // Paused/playing state
        player.setPaused(startPlaying);
        // Auto-hide logic
        cancelAutoHide();
        // Cancel, show, then schedule restarts a fresh 7-second countdown; nearly every handler
        // below repeats this trio.
        showControls();
        scheduleAutoHide();
        // Focus the right button
        if (player.mediaPlayer.isPlaying()) {
            // Focus lands on whichever of play or pause is the useful next action, so the remote's
            // OK key toggles the playback state.
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    protected void onStop() {
        // The current time in milliseconds is stored as the resume point, the pending
        // previous/next start is cancelled so it cannot run after release, and only then is the
        // player released.
        if (player != null) {
            // Store last played time for resume
            long currentTime = player.mediaPlayer.getTime();
            // The preference handle and editor are fetched again here rather than reusing the ones
            // from onCreate.
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentTime));
            seekEditor.apply();
            mainHandler.removeCallbacksAndMessages(null);
            player.release();
        }
        super.onStop();
    }

    // Ensure player resources are released when activity is destroyed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released here as well as in onStop, on the same instance.
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Playback is restarted on every resume, after onStop released the player, using
        // openedStreamId so the last chosen episode comes back; the stored resume time is not read
        // in this method.
        super.onResume();
        if (player != null) {
            player.hideSystemUi();
            if (episodeList != null && episodeList.size() != 0) {
                playEpisode(episodeList, openedStreamId);
            } else {
                showEmptyState();
            }
            // Runs after playEpisode because playEpisode hides the controls; preparePlayback shows
            // them again for the first 7 seconds.
            preparePlayback();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is emptied after the superclass fills it, so a recreated activity gets no
        // saved view or fragment state and rebuilds everything in onCreate.
        outState.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Channel up/down are handled on key down. The controls are shown before performClick
        // because onClick only switches episodes when the controls are already visible; with them
        // hidden the click would only reveal them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                // Any other key goes to the default handling, whose result is returned.
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        //will return true if it is handled by you switch statement
        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        // A repeat count of 0 means the event is not an auto-repeat from a held key; the
        // play/pause branches below use it.
        final boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {
            // Up/down switch to the next/previous episode
            case KeyEvent.KEYCODE_DPAD_UP:
                // D-pad up/down are handled on key up and route through the same next/prev clicks
                // as the channel keys, with the same show-before-click order.
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left/right only restart the auto-hide countdown so the controls stay up while
                // the user moves focus; they do not show hidden controls.
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // OK toggles the overlay: visible controls are hidden, hidden ones are shown with
                // focus on play or pause according to the player's current state.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Plays only when this is a first press and the player is paused; every other
                // case, including a repeated event, pauses. Example: a single press while paused
                // resumes and moves focus to pause; the next single press pauses.
                if (isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop is treated like pause and acts only on a first press while playing; when
                // already paused nothing happens and the key is still reported as handled.
                if (isFirstPress && player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                // Rewind and step back reuse the rewind button's click, so the one-second batching
                // in onClick applies to remote keys too.
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Acts only when paused and not auto-repeating; pressing play while already
                // playing does nothing.
                if (isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        // Will return true if it is handled by your switch statement
        return handled;
    }

    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        // The popup opens only while media is playing; when paused or without a player the
        // subtitle button does nothing besides showing the controls.
        if (player == null) return;
        if (player.mediaPlayer == null) return;
        if (!player.mediaPlayer.isPlaying()) return;
        RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View customView = layoutInflater.inflate(R.layout.subtitle_layout, radioGroup);
        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(customView);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup takes key events, so the remote navigates the radio buttons instead of
        // the controls underneath.
        subtitlePopup.setFocusable(true);
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    // Restores full-screen mode when the popup closes, whatever closed it.
                    player.hideSystemUi();
                }
            }
        });

        RelativeLayout rlSubtitle = customView.findViewById(R.id.rl_subtitle_layout);
        RadioGroup rgSubtitle = customView.findViewById(R.id.subtitle_radio_group);
        RadioGroup rgAudio = customView.findViewById(R.id.audio_radio_group);
        noAudioText = customView.findViewById(R.id.tv_no_audio_track);
        noSubtitleText = customView.findViewById(R.id.tv_no_subtitle_track);
        // Audio delay views
        audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
        audioDelayText = customView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);
        // Subtitle delay views
        subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);
        // Browse Subtitle button
        browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);
        // The last chosen track ids are stored as strings so the matching radio button can be
        // pre-checked; an unset value is "" and matches no track.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean isSubtitleTrackAvailable = false;
        // One radio button per track in the player's most recent subtitle track array, labelled
        // with the track name.
        if (player != null && VlcVideoPlayer3.lastSpuTracks != null && VlcVideoPlayer3.lastSpuTracks.length > 0) {
            for (int i = 0; i < VlcVideoPlayer3.lastSpuTracks.length; i++) {
                isSubtitleTrackAvailable = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(VlcVideoPlayer3.lastSpuTracks[i].name);
                if (VlcVideoPlayer3.lastSpuTracks[i].id == -1) {
                    // A track id of -1 gets a fixed button id, 111111, instead; the checked
                    // listener maps that id back to -1 before storing and applying it.
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(VlcVideoPlayer3.lastSpuTracks[i].id);
                }
                radioButton.setTextSize(18f);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20,10,0,0);
                radioButton.setOnFocusChangeListener(new FocusScaler(radioButton));
                // Pre-checking happens before the group's listener is attached further down, so
                // opening the popup neither stores a track nor dismisses the popup.
                if (currentSubtitleTrack!=null){
                    if (currentSubtitleTrack.equals(String.valueOf(VlcVideoPlayer3.lastSpuTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                }
                rgSubtitle.addView(radioButton);
            }
        }

        boolean isAudioTrackAvailable = false;
        if (player != null && VlcVideoPlayer3.lastAudioTracks != null && VlcVideoPlayer3.lastAudioTracks.length > 0) {
            for (int i = 0; i < VlcVideoPlayer3.lastAudioTracks.length; i++) {
                isAudioTrackAvailable = true;
                RadioButton radioButton = new RadioButton(context);
                radioButton.setText(VlcVideoPlayer3.lastAudioTracks[i].name);
                if (VlcVideoPlayer3.lastAudioTracks[i].id == -1) {
                    // The audio group uses its own fixed id, 1111111, for track -1, and only its
                    // own listener checks for that value.
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(VlcVideoPlayer3.lastAudioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18f);
                radioButton.setOnFocusChangeListener(new FocusScaler(radioButton));
                if (currentAudioTrack!=null){
                    if (currentAudioTrack.equals(String.valueOf(VlcVideoPlayer3.lastAudioTracks[i].id))) {
                        radioButton.setChecked(true);
                    }
                }
                rgAudio.addView(radioButton);
            }
        }
        // Each "no track" message is shown only when its track array was null or empty.
        if (!isSubtitleTrackAvailable) {
            if (noSubtitleText != null) noSubtitleText.setVisibility(View.VISIBLE);
        } else {
            if (noSubtitleText != null) noSubtitleText.setVisibility(View.GONE);
        }
        if (!isAudioTrackAvailable) {
            if (noAudioText != null) noAudioText.setVisibility(View.VISIBLE);
        } else {
            if (noAudioText != null) noAudioText.setVisibility(View.GONE);
        }
        // Update delay labels on open
        updateDelayLabel("audio");
        // Filling the labels on open also writes the current delays, in microseconds, to their
        // preference files before any button is pressed.
        updateDelayLabel("subtitle");

        // ===== Audio Delay button click listeners =====
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(50000); // +50ms in microseconds
            }
        });
        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(-50000); // -50ms in microseconds
            }
        });

        // ===== Subtitle Delay button click listeners =====
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtitle steps use the same size as audio, 50 000 µs, which is 50 ms.
                adjustSubtitleDelay(50000);
            }
        });
        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(-50000);
            }
        });

        rgSubtitle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A choice is stored, applied to the player, and the popup closes 500 ms later so
                // the new check mark is briefly visible.
                subtitleEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    player.setSubtitleTrack(-1);
                } else {
                    subtitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    player.setSubtitleTrack(checkedId);
                }
                subtitleEditor.apply();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        rgAudio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioEditor = audioTrackPrefs.edit();
                // Same flow for audio: the fixed id maps back to -1, any other id is stored and
                // applied as the track id.
                if (checkedId == 1111111) {
                    audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                    player.setAudioTrack(-1);
                } else {
                    audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));

                    player.setAudioTrack(checkedId);
                }
                audioEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });
        // Tapping the popup's outer layout closes it without changing any track.
        rlSubtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subtitlePopup.dismiss();
            }
        });
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubtitleBrowser();
            }
        });
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        // Shown centred horizontally over the whole screen; the popup was sized to match its
        // parent in both directions.
        subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // Helper: update audio/subtitle delay label in the popup
    private void updateDelayLabel(String trackType) {
        // For "audio" or "subtitle" it reads the player's delay in microseconds, stores the raw
        // value as a string and shows it divided by 1000 as milliseconds; any other type shows "0
        // ms" in both labels.
        if (trackType.equals("audio")) {
            // Integer division truncates toward zero, so 1 500 µs shows as "1 ms" and -1 500 µs as
            // "-1 ms".
            String delayMs = "" + player.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs =getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(delayMs + " ms");
        } else if (trackType.equals("subtitle")) {
            String delayMs = "" + player.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs =getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(delayMs + " ms");
        } else {
            String delayMs = "" + "0" + " ms";
            subtitleDelayText.setText(delayMs);
            audioDelayText.setText(delayMs);
        }
    }

    public boolean checkStoragePermission() {
        // Returns true when reading external storage is allowed: always below API 23, and on API
        // 23 and later only if already granted.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                result = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                // When not granted, the request is started with request code 1 and false is
                // returned right away, so openSubtitleBrowser does not open the chooser on that
                // call.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            result = true;
        }
        return result;
    }

    public void openSubtitleBrowser() {
        // The chooser starts at the external storage root and reports back through this activity's
        // FileCallback methods.
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(activity).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(NSTVLCPlayerSeriesActivity.this);
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    @Override
    public void onClick(View view) {
        // Every control case first checks whether the controls container is visible; when it is
        // hidden, the click only reveals the controls and restarts the timer, and the action runs
        // on a later press.
        switch (view.getId()) {
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.mediaPlayer.isPlaying()) {
                        // The aspect ratio changes only while playing; a press while paused just
                        // keeps the controls up.
                        player.toggleAspectRatio();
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
                    // Opens the track popup, which itself returns early unless media is playing.
                    showTrackPopup(activity);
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
                    // After play, focus moves to pause so the next OK press pauses again.
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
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
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;

            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.mediaPlayer != null ) {
                        prevButton.requestFocus();
                        // Clearing the pending start makes rapid presses debounce: each press
                        // moves the position, but only the last one starts playback, 1.5 seconds
                        // after it.
                        mainHandler.removeCallbacksAndMessages(null);
                        playPrevious();
                        advancing = true;
                        // Position after wrapping; with a non-empty list it is always a valid
                        // index, so the bounds check below passes.
                        int index = player.getPosition();

                        if (episodeList != null && index <= episodeList.size() - 1) {
                            String name = episodeList.get(index).getTitle();
                            String vodId = episodeList.get(index).getId();
                            // currentVideoNum is set to the episode's parsed id, not to its list
                            // index.
                            currentVideoNum = Integer.parseInt(vodId);
                            openedStreamId = Integer.parseInt(vodId);
                            player.setTitle(vodId + " - " + name);
                            // The lambda captures this press's index; title, current id and
                            // preferences change at once, while the player keeps its previous
                            // stream until the delayed start runs.
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.play(streamUrl, Integer.parseInt(episodeList.get(index).getId()),episodeList.get(index).getSuffix(), startPlaying);
                                    // Unlike playEpisode, previous/next set restoreSeek to false
                                    // after starting the new stream.
                                    player.restoreSeek = false;
                                    player.lengthKnown = false;
                                    player.retryCount = 0; player.retrying = false;
                                }
                            }, 1500);
                            currentVideoId = Integer.parseInt(episodeList.get(index).getId());

                            // The id and index are saved immediately, even though playback of the
                            // new episode starts only after the delay.
                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getId()));
                                playingVideoEditor.apply();
                            }
                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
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
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        mainHandler.removeCallbacksAndMessages(null);
                        advancing = true;
                        playNext();
                        int index = player.getPosition();

                        // Same handling as previous: the position is already wrapped, the title
                        // and preferences update immediately and the stream starts 1.5 seconds
                        // after the last press.
                        if (episodeList != null && index <= episodeList.size() - 1) {
                            String name = episodeList.get(index).getTitle();
                            String vodId = episodeList.get(index).getId();
                            currentVideoNum = Integer.parseInt(vodId);
                            openedStreamId = Integer.parseInt(vodId);
                            player.setTitle(vodId + " - " + name);
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.play(streamUrl, Integer.parseInt(episodeList.get(index).getId()),episodeList.get(index).getSuffix(), startPlaying);
                                    player.restoreSeek = false;
                                    player.lengthKnown = false;
                                    player.retryCount = 0; player.retrying = false;
                                }
                            }, 1500);
                            currentVideoId = Integer.parseInt(episodeList.get(index).getId());

                            if (playingVideoEditor != null) {
                                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(episodeList.get(index).getId()));
                                playingVideoEditor.apply();
                            }
                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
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
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Presses less than one second apart add up. Example: forward then rewind
                        // gives +10 000 then 0, shown as "0s"; two rewinds give -20 000, shown as
                        // "-20s".
                        seekOffsetMs -= 10000;
                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target time is clamped at zero: at 5 000 ms with an offset
                                // of -10 000 the sum is -5 000, so playback jumps to 0.
                                if ((player.mediaPlayer.getTime() + seekOffsetMs) > 0)
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                else
                                    player.mediaPlayer.setTime(0);
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The overlay stays for 3 seconds after the seek; a new press
                                // inside that window cancels this reset and shows the new total
                                // instead.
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

            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();

                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Example: three quick forward presses give 30 000 ms, shown as "+30s",
                        // applied once one second after the last press.
                        seekOffsetMs += 10000;
                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Jumps by the summed offset from the current time, then clears
                                // the offset so later presses start a new batch.
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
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

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (activity != null) {
            // Every back press clears the stored resume time, even one that only hides the
            // controls.
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }
        // The first back press with controls showing only hides them; with controls hidden the
        // activity finishes with the fade transition.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();

        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Enlarges a radio button to 107% while it has focus and returns it to normal size on losing
     * it, animating each axis over 150 ms so remote users can see which track is selected.
     */
    private class FocusScaler implements View.OnFocusChangeListener {
        private final View view;
        public FocusScaler(View view) {this.view = view;}
        private void animateScaleX(float s) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", s);
            animator.setDuration(150);
            animator.start();
        }
        private void animateScaleY(float s) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", s);
            animator.setDuration(150);
            animator.start();
        }
        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Logs the tag of the view given to the constructor, then scales that stored view
            // rather than the view argument.
            if (hasFocus) {
                Log.e("id is",""+this.view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }
}
