/*
 * Full-screen live TV player. On every resume it loads a channel list and plays the channel whose
 * number came in the launch intent through VlcPlayer. The list is all live channels minus locked
 * categories, the favourites, or one category, chosen by the intent's category id. It fills the
 * now/next EPG panel from ChannelDatabase rows. Channels change through the next/previous buttons,
 * channel and D-pad keys, or digits typed on the remote, and each change writes the playing stream
 * id and list position to shared preferences. A 7-second delayed hide on overlayHandler drives the
 * control overlay, and almost every input cancels and re-posts it. A popup lists the subtitle and
 * audio tracks and delay steppers and stores each choice in its own preference file.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.FavouriteStream;
import com.brivetor.tvlatinauk.model.LiveCategory;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.model.database.EpgProgram;
import com.brivetor.tvlatinauk.model.database.FavouritesStore;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.view.player.VlcPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every player button, so onClick dispatches on the
 * view id. Fields set in onCreate (database, handlers, views, playerController) must exist before
 * onResume loads and plays a channel.
 */
public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public long seekIncrement = 2500;

    public boolean autoplayEnabled = true;
    public boolean fullscreen = true;
    /**
     * Opened in onCreate and used for the channel lists, category locks, EPG rows and number
     * lookups.
     */
    ChannelDatabase channelDb;
    public boolean switchingChannel = false;
    public boolean controlsVisible = true;
    /**
     * Wraps the media player. Its position is the index into currentChannels that next and
     * previous step through.
     */
    VlcPlayer playerController;
    boolean lastPermissionDenied = false;
    private ArrayList<LiveCategory> liveChannels;
    private ArrayList<Category> recentChannels;
    private ArrayList<Category> favoriteChannels;
    private ArrayList<Category> categoryChannels;
    /**
     * Output buffer of filterOutLocked. Each call clears and refills this same instance and
     * returns it, so anything holding the earlier result sees the new contents.
     */
    private ArrayList<LiveCategory> visibleChannels;
    private ArrayList<LiveCategory> filteredChannels;
    /**
     * The list playback works over. loadLiveChannels, loadFavouriteChannels or loadCategory
     * reassign it, and it refers to visibleChannels, dbChannels or liveChannels themselves rather
     * than to a copy.
     */
    private ArrayList<LiveCategory> currentChannels;
    private ArrayList<LiveCategory> cachedChannels;
    private ArrayList<LiveCategory> searchResults;
    private ArrayList<LiveCategory> pendingChannels;
    /**
     * loadLockedCategoryIds appends to this list and returns it. The lock filters only test
     * membership in it.
     */
    private ArrayList<String> lockedCategoryIds = new ArrayList<>();
    private ArrayList<EpgProgram> categoryLocks;
    /**
     * Starts true on every updateNowPlaying call and becomes false only when a current EPG row
     * with a title and non-zero elapsed time is found.
     */
    public boolean showNoProgram = true;
    private FavouritesStore streamStore;
    private SharedPreferences loginPrefs;
    private SharedPreferences epgPrefs;
    private SharedPreferences formatPrefs;
    private SharedPreferences playingPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences openedVideoPrefs;
    /**
     * Static, so all instances share it. onCreate reassigns it each time the activity is created.
     */
    private static SharedPreferences timeFormatPrefs;
    private SharedPreferences subtitleTrackPrefs,audioTrackPrefs,audioDelayPrefs,subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleTrackEditor,audioTrackEditor,audioDelayEditor,subtitleDelayEditor;
    private SimpleDateFormat timeFormatter;
    /**
     * "0" means all live channels and "-1" means favourites; any other value is a category id
     * passed to loadCategory. onResume branches on it.
     */
    String openedCategoryId = "";
    private SharedPreferences.Editor playingEditor;
    private SharedPreferences.Editor positionEditor;




    public Context context;
    SurfaceView videoSurface;

    SurfaceView subtitleSurface;
    SurfaceHolder surfaceHolder;
    LinearLayout statusLayout;
    TextView statusText;
    TextView subtitleDisplay;
    SeekBar seekBar;

    boolean paused = false;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    ProgressBar progressBar;
    AppBarLayout appBar;
    public ImageView channelLogo;
    public TextView nowProgramText;
    public TextView nowTimeText;
    public TextView nextProgramText;
    public TextView nextTimeText;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText,noSubtitleText;
    View audioDelayPlus,audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus,subtitleDelayMinus;
    TextView subtitleDelayText;

    Button browseSubtitleButton;
    /**
     * A channel number, not a list index. indexOfChannel turns it into a position in whichever
     * list onResume loads.
     */
    private int openedChannelNumber = 0;
    /**
     * Digits typed on the remote collect here until the 3-second jump timer fires and empties it.
     */
    StringBuilder digitBuffer = new StringBuilder();
    RecyclerView channelList;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;

    ProgressBar loader;
    private PopupWindow subtitleMenu;

    private  String baseUrl="";

    public boolean autoPlay = true;


    /**
     * Used when the chosen list is null or empty. It hides the overlay and the video surface and
     * shows the no-channel message in the status layout.
     */
    public  void showNoChannels() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Keeps, in their original order, the channels whose category id matches none of lockedIds,
     * comparing every channel against every id. Example: channels in categories 5, 7, 5 with
     * lockedIds [7] give the two category-5 channels.
     */
    private ArrayList<LiveCategory> filterOutLocked(ArrayList<LiveCategory> channels,
                                                    ArrayList<String> lockedIds) {
        // The shared field is cleared first, so when currentChannels already points at it, that
        // list is emptied and refilled in place.
        visibleChannels.clear();
        for (LiveCategory channel : channels) {
            boolean found = false;
            for (String id : lockedIds) {
                if (channel.getCategoryId().equals(id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                visibleChannels.add(channel);
            }
        }
        return visibleChannels;
    }

    /**
     * Returns true at the first result whose category id equals any locked id. The number-jump
     * path uses this to refuse the whole result set, not just the locked entries.
     */
    private boolean containsAnyLocked(ArrayList<LiveCategory> searchResults,
                                      ArrayList<String> lockedIds) {
        for (LiveCategory channel : searchResults) {
            for (String id : lockedIds) {
                if (channel.getCategoryId().equals(id)) return true;
            }
        }
        return false;
    }

    /**
     * Reads every category lock row and collects the category ids whose lock status is exactly the
     * string "1". Any other status leaves that category playable.
     */
    private ArrayList<String> loadLockedCategoryIds() {

        categoryLocks = channelDb.getCategoryLocks();
        // A null lock list leaves the field list as it was.
        if (categoryLocks != null) {


            // Ids are appended without clearing first, so a repeated call adds the same ids again.
            // The filters only test membership, so repeats change no result.
            for (EpgProgram lock : categoryLocks) {
                if (lock.getLockStatus().equals("1")) {
                    lockedCategoryIds.add(lock.getCategoryId());
                }
            }
        }
        return lockedCategoryIds;
    }

    /**
     * Called at the end of onResume, after a channel has been started. It hides the system bars,
     * stretches the video surface to fill its FrameLayout parent, closes the settings panel, and
     * shows the overlay with a fresh 7-second auto-hide.
     */
    public void startPlayer()
    {

        playerController.hideSystemUi();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);

        playerController.setFullscreen(fullscreen);
        cancelHideOverlay();
        showControls();
        scheduleHideOverlay();
        // Focus goes to whichever of play or pause matches the player state, so a remote's center
        // key lands on the button that is visible.
        if (playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }



    /**
     * Resets the bar to 0 and shows placeholder now/next lines. updateNowPlaying calls it when no
     * current EPG row qualifies.
     */
    private void showNoProgramText() {
        progressBar.setProgress(0);
        nowProgramText.setText("Now: No Program Found");
        nowTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextTimeText.setText("");
    }

    TextView seekOverlayText;
    LinearLayout seekOverlay, channelJumpLayout;
    TextView channelJumpText;
    /**
     * switchHandler delays channel-switch playback, overlayHandler holds the auto-hide,
     * playbackHandler the EPG refresh, and numberInputHandler the digit-entry timer. Each is
     * cleared with removeCallbacksAndMessages(null) before it is re-posted, so only the latest
     * task runs.
     */
    Handler switchHandler, overlayHandler, idleHandler, playbackHandler, numberInputHandler;
    public View
            playButton,
    pauseButton,
    nextButton,
    prevButton,
    rewButton,
    ffwdButton,
    listButton,
    aspectButton,
    subtitleButton, audioButton;

    /**
     * Placeholder shown between a channel change and the delayed updateNowPlaying call that
     * replaces it.
     */
    private void showLoadingProgram() {
        progressBar.setProgress(0);
        nowProgramText.setText("Now: Loading...");
        nowTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextTimeText.setText("");
    }

    /**
     * Posts a hide 7000 ms ahead. Callers call cancelHideOverlay first. Otherwise hides would
     * stack, and the oldest would close the overlay less than 7 s after the latest input.
     */
    private void scheduleHideOverlay() {
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * A null token removes every callback and message on overlayHandler, which only ever holds
     * hide tasks.
     */
    private void cancelHideOverlay() {
        overlayHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Steps the player position back one with wrap-around: at index 0 it jumps to the last index,
     * so with 10 channels 0 becomes 9. Only the index changes here; onClick starts playback. With
     * an empty list, 0 becomes -1, which the exo_prev branch rejects.
     */
    private void selectPreviousChannel() {
        int currentIndex = playerController.getPosition();
        if (currentIndex == 0) {
            playerController.setPosition(currentChannels.size() - 1);
        } else {
            playerController.setPosition(currentIndex - 1);
        }
    }

    /**
     * Steps forward with wrap: size-1 goes to 0, so with 10 channels 9 becomes 0; otherwise it
     * adds 1. It compares with currentChannels.size(), so the player position must belong to that
     * list.
     */
    private void selectNextChannel() {
        int currentIndex = playerController.getPosition();
        if (currentIndex == currentChannels.size() - 1) {
            playerController.setPosition(0);
        } else {
            playerController.setPosition(currentIndex + 1);
        }
    }

    /**
     * Returning false leaves the tapped navigation item unselected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }



    /**
     * While the overlay is up, back only hides it. With the overlay hidden, back finishes the
     * activity with the fade transition.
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
     * Releases the player once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (playerController != null) {
            playerController.release();
        }
    }

    /**
     * Linear search for the entry whose number string parses to channel. With no match it returns
     * 0, so playChannelAt plays the first entry; asking for 42 in a list numbered 1 to 10 plays
     * channel 1. A non-numeric number string throws NumberFormatException.
     */
    public int indexOfChannel(ArrayList<LiveCategory> array, int channel) {
        for (int i = 0; i < array.size(); i++) {
            if (Integer.parseInt(array.get(i).getNum()) == channel)
                return i;
        }
        return 0;
    }

    /**
     * Stream id of the channel most recently started by any playback path.
     */
    public int currentVideoId;
    public String streamUrl;

    /**
     * Reads the preferences and intent extras, builds the stream base URL, and creates the
     * database, handlers, views and VlcPlayer. It then works out openedCategoryId. Loading and
     * playing a channel is left to onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

       // A window feature must be requested before setContentView adds content, so this comes
       // first.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);



        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;

        // loginPrefs and epgPrefs open the same "loginPrefs" file, so updateNowPlaying reads its
        // EPG key from the login preferences.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        epgPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = playingPositionPrefs.edit();
        openedVideoPrefs = context.getSharedPreferences("openedVideo", Context.MODE_PRIVATE);



        // Missing login values default to empty strings, and the URL below is still built with the
        // same shape.
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        allowedFormat = formatPrefs.getString("allowedFormat", "");


        // Missing int extras default to 0. For OPENED_CAT_ID that means the all-channels list, and
        // -1 selects favourites.
        int openedId = getIntent().getIntExtra("OPENED_STREAM_ID",0);
        openedChannelNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        String openedSteamType = getIntent().getStringExtra("STREAM_TYPE");
        String openedTitle = getIntent().getStringExtra("VIDEO_TITLE");
        int openedCategory = getIntent().getIntExtra("OPENED_CAT_ID", 0);

        String openedEPGid = getIntent().getStringExtra("EPG_CHANNEL_ID");
        String openedLogo = getIntent().getStringExtra("EPG_CHANNEL_LOGO");
        // Records the launch stream id under openedVideoID. The next and previous paths overwrite
        // it on every channel change.
        SharedPreferences.Editor ed = openedVideoPrefs.edit();
        ed.putInt("openedVideoID", openedId);//getting the current playing stream
        ed.apply();








        baseUrl= "http://" + serverUrl + ":" + serverPort + "/live/" + username + "/" + password + "/";

       streamUrl=ToastHelper.prepareStreamUrl(baseUrl);

        channelDb = new ChannelDatabase(this);

        streamStore = new FavouritesStore(context);


        // Handlers built without a Looper bind to the creating thread, here the main thread, so
        // their posted runnables may touch views directly.
        switchHandler = new Handler();
        overlayHandler = new Handler();
        idleHandler = new Handler();
        playbackHandler = new Handler();
        numberInputHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);


        channelLogo = findViewById(R.id.iv_channel_logo);

        nowProgramText = findViewById(R.id.tv_current_program);
        nowTimeText = findViewById(R.id.tv_current_time);

        nextProgramText = findViewById(R.id.tv_next_program);
        nextTimeText = findViewById(R.id.tv_next_program_time);

        channelList = findViewById(R.id.my_recycler_view);
        loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);

        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);

        appBar = findViewById(R.id.appbar_toolbar);

        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar=findViewById(R.id.vlcSeekbar);

        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        subtitleDisplay = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);

        surfaceHolder = videoSurface.getHolder();


        // VlcPlayer takes the video and subtitle surfaces, the subtitle text view and the seek
        // bar, so it is built only after those views are found.
        playerController = new VlcPlayer(this, videoSurface, surfaceHolder, subtitleDisplay,seekBar,subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        // The user-chosen time pattern formats the start and end times that updateNowPlaying
        // prints.
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);


        // exo_next and exo_prev get this listener here and again below; the second set just
        // replaces the first.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        playButton = findViewById(R.id.exo_play);
        // A button absent from the layout gets no listener instead of failing here.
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
        nextButton = findViewById(R.id.exo_next) ;
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ffwdButton = findViewById(R.id.exo_ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(this);
        }
        rewButton =findViewById(R.id.exo_rew) ;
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
        middleLayout = findViewById(R.id.middle);

        // Every working list is created empty before any loader runs. filterOutLocked writes into
        // visibleChannels, so that list must exist first.
        recentChannels = new ArrayList<Category>();
        favoriteChannels = new ArrayList<Category>();
        categoryChannels = new ArrayList<Category>();
        visibleChannels = new ArrayList<LiveCategory>();
        filteredChannels = new ArrayList<LiveCategory>();
        currentChannels = new ArrayList<LiveCategory>();
        cachedChannels = new ArrayList<LiveCategory>();
        searchResults = new ArrayList<LiveCategory>();
        pendingChannels = new ArrayList<LiveCategory>();



        // Locks are read once per creation. onResume does not reread them, so lock changes apply
        // only after the activity is created again.
        lockedCategoryIds = loadLockedCategoryIds();

        // Every id, including 0 and -1, ends up as its decimal string, so 12 gives "12". onResume
        // treats "0" as all channels and "-1" as favourites.
        if (openedCategory == 0) {
            openedCategoryId = "0";

        } else if (openedCategory == -1) {
            openedCategoryId = "-1";

        } else {
            openedCategoryId = String.valueOf(openedCategory);
        }

    }



    /**
     * Finds channelNum in channels, points the player at that index, and records the stream id and
     * position in preferences. It then starts playback at once, without the 1500 ms delay that
     * next and previous use, and refreshes the EPG panel 300 ms later. A null or empty list does
     * nothing.
     */
    private void playChannelAt( ArrayList<LiveCategory> channels, int channelNum)
    {
        if (channels != null && channels.size() > 0) {
            int i = indexOfChannel(channels, channelNum);
            String title = channels.get(i).getName();
            String channelNumber = channels.get(i).getNum();
            // Stream ids are stored as strings, and parseInt throws on a non-numeric id.
            int streamId = Integer.parseInt(channels.get(i).getStreamId());
            String epgId = channels.get(i).getEpgChannelId();
            String logoUrl = channels.get(i).getStreamIcon();

            // Setting the position first means later next and previous steps start from this
            // channel.
            playerController.setPosition(i);
            // settings shared preference for current playing video
            if( playingEditor != null) {
                playingEditor.putString("currentlyPlayingVideo", String.valueOf(channels.get(i).getStreamId()));
                playingEditor.apply();
            }

            if (positionEditor != null) {
                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(i));
                positionEditor.apply();
            }
                currentVideoId = streamId;
            playerController.setTitle(channelNumber + " - " + title);
            playerController.startPlayback(streamUrl, streamId,allowedFormat,fullscreen);

            // Resets the player's retry counter and flag for the newly started stream.
            playerController.retryCount = 0;
            playerController.retrying = false;
            // A pending EPG refresh for an earlier channel is dropped first, so after quick
            // changes the panel shows only the last channel.
            playbackHandler.removeCallbacksAndMessages(null);
            showLoadingProgram();

            // Copied into finals because the anonymous Runnable can only capture effectively final
            // locals.
            final String finalEpgId = epgId;

            final String finalLogoUrl = logoUrl;
            playbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNowPlaying( finalEpgId, finalLogoUrl);
                }
            }, 300);
            // Hides the overlay after starting; onResume shows it again through startPlayer.
            hideControls();



        }


    }
    /**
     * Fetches the live streams of one category and makes them current, with no lock filtering,
     * unlike loadLiveChannels. If channelDb were null, liveChannels would keep its previous value,
     * null on the first call, and onResume would show the no-channel message.
     */
    public void loadCategory(String categoryId) {
        if(channelDb!=null){

            liveChannels = channelDb.getStreamsByCategory(categoryId,"live");

        }



        currentChannels = liveChannels;
    }




    /**
     * Scans the channel's EPG rows in order for the first one ToastHelper reports as current. It
     * then fills the now line with title, time range and progress, the next line from the
     * following row, and the logo. If no row qualifies, the channel has no EPG id, or the lookup
     * returns null, showNoProgram stays true and placeholders are shown.
     */
    public void updateNowPlaying( String epgChannel, String logoUrl) {
        showNoProgram = true;


if(channelDb!=null && epgPrefs!=null){

String SelectedEpg = epgPrefs.getString("selectedEPGShift", "");


    if(epgChannel!=null && !epgChannel.equals("")){

        ArrayList<EpgEntry> epgList = channelDb.getEpg(epgChannel);
        if(epgList != null) {


            // The rows are taken to be in time order: the next program is simply the row after the
            // current one.
            for (int i = 0; i < epgList.size(); i++) {
                // start time, end time and title of the EPG entry


                String startTime = epgList.get(i).getStart();
                String endTime = epgList.get(i).getStop();
                String programtitle = epgList.get(i).getTitle();
                long start = ToastHelper.parseEpgTime(startTime);
                long end = ToastHelper.parseEpgTime(endTime);


                if (ToastHelper.isCurrentProgram(start, end, this)) {
                    // The bar shows elapsed percent, 100 minus remaining, so 25 remaining fills
                    // 75. A remaining of 0 skips the row and the scan goes on. An elapsed of 0
                    // (100 remaining) or an empty title ends the scan with the no-program text.
                    int programLeftTime = ToastHelper.getRemainingPercentage(start, end, this);
                    if (programLeftTime != 0) {
                    int programPassedTime = 100 - programLeftTime;



                        if (programPassedTime != 0 && programtitle != null && !programtitle.equals("")) {
                            showNoProgram = false;

                            progressBar.setProgress(programPassedTime);

                            nowProgramText.setText("Now: " + programtitle);

                            nowTimeText.setText(timeFormatter.format(start) + " - " + timeFormatter.format(end));



                            // Picasso loads the logo and shows the white placeholder meanwhile.
                            // With no URL the placeholder is set directly, but only on API 21 and
                            // later, where the two-argument getDrawable exists.
                            if (logoUrl != null && !logoUrl.equals("")) {


                                Picasso.with(context).load(logoUrl).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                            }

                            else{
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    channelLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                }
                            }






////////////////////////////////////// NEXT PROGRAM  //////////////////////////////////////////////
                            if (i + 1 < epgList.size()) {
                                // Row i+1 exists only when the current program is not the last.
                                // Otherwise the next line keeps its earlier text, which after a
                                // channel change is the loading placeholder.
                                String startTimeNxt = epgList.get(i + 1).getStart();
                                String endTimeNxt = epgList.get(i + 1).getStop();
                                String titleName = epgList.get(i + 1).getTitle();
                                long startNxt = ToastHelper.parseEpgTime(startTimeNxt);
                                long endNxt = ToastHelper.parseEpgTime(endTimeNxt);
                                nextTimeText.setText(timeFormatter.format(startNxt) + " - " + timeFormatter.format(endNxt));
                                nextProgramText.setText("Next: " + titleName);

                            }

                            // Stops at the first current row, so overlapping rows after it are
                            // never shown.
                            break;
                        } else {
                        showNoProgram = true;

                            break;
                        }
                    }






                }


            }


}
else {
    showNoProgram = true;
}

    }
else {
    showNoProgram = true;
}

}

        // Fallback: placeholder text plus a Picasso load with the placeholder drawable, given the
        // logo URL or null when that is empty.
        if(showNoProgram)
        {
            showNoProgramText();
            Picasso.with(context).load(logoUrl != null && !logoUrl.equals("") ? logoUrl : null).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
        }


    }

    /**
     * Returns true when external storage may be read now. On API 23 and later without the grant,
     * it fires the runtime request with request code 1 and returns false. Below API 23 the
     * install-time grant applies, so it always returns true.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");

            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isGranted = false;

            }
        } else { //permission is automatically granted on sdk<23 upon installation

            Log.v("TAG", "Permission is granted");

        }
        return isGranted;
    }

    /**
     * Reapplies the fullscreen setting to the player before the activity stops.
     */
    @Override
    protected void onStop() {
        playerController.setFullscreen(fullscreen);
        super.onStop();
    }

   /**
    * Loads all live streams (category "0"). When the database reports locked categories, it drops
    * the channels in those categories. currentChannels then refers to visibleChannels through
    * filteredChannels. If lockedCategoryIds were null, filteredChannels would keep its previous
    * value, empty at start.
    */
   public void loadLiveChannels() {


        int lockedCount = channelDb.getLockedCategoryCount();
        allChannels = channelDb.getStreamsByCategory("0","live");



        if (lockedCount > 0 && allChannels != null) {

            if(lockedCategoryIds != null) {
                filteredChannels = filterOutLocked(allChannels, lockedCategoryIds);

            }
            currentChannels = filteredChannels;

        } else {
            currentChannels = allChannels;
        }


    }

    public ArrayList<LiveCategory> allChannels;
    public ArrayList<LiveCategory> dbChannels;


/**
 * Starts from a fresh empty list, so with no favourites currentChannels is empty rather than
 * stale, and onResume shows the no-channel message.
 */
public  void loadFavouriteChannels() {

    dbChannels = new ArrayList<>();

    loadDbChannels();
    currentChannels = dbChannels;
}
    /**
     * Turns each stored live favourite into its full channel row by category and stream id.
     * Favourites whose row no longer exists are skipped, and dbChannels is replaced only when at
     * least one resolves.
     */
    public void loadDbChannels () {

        ArrayList<FavouriteStream> rawChannels;
        String type = "live";
        if(streamStore!=null){

            rawChannels = streamStore.getAllFavourites(type);
            ArrayList<LiveCategory> channels = new ArrayList<LiveCategory>();

            for (FavouriteStream fs : rawChannels) {

                ChannelDatabase cDatabase = new ChannelDatabase(context);
                LiveCategory cStream = cDatabase.getStreamByCategoryAndId(fs.getCategoryId(), String.valueOf(fs.getStreamId()));

                if (cStream != null)
                {
                    channels.add(cStream);
                }
            }
            if (channels != null && channels.size() != 0)
            {
                dbChannels = channels;

            }
        }




    }

    /**
     * The overlay is the top box, the control row and the seek-time row, always switched together.
     * onBackPressed and the center/enter keys check only the top box, and onClick checks only the
     * control row.
     */
    public  void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);}
    /**
     * Hides the same three views that showControls shows.
     */
    public  void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);}
    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }
    /**
     * Opens the file chooser at the external storage root only when permission already holds.
     * Otherwise checkStoragePermission has just requested it, and nothing opens on this call.
     */
    public void openFilePicker() {
        if(checkStoragePermission())
        {
//If the permission is already granted
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    // Scales a view up while it has focus
    private class FocusScaleListener implements View.OnFocusChangeListener {

        /**
         * Each listener animates the view it was built with, not the callback's view argument. The
         * track radio buttons register themselves, so the two are the same view.
         */
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        /**
         * Animates from the view's current scale to the target over 150 ms, so a quick focus
         * change reverses smoothly from wherever the scale has reached.
         */
        private void animateScaleX(float scale) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scale);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scale);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View view, boolean hasFocus) {
            // A focused view grows to 107 percent, and losing focus returns it to 100 percent.
            if (hasFocus) {
                Log.e("id is", "" + this.view.getTag());
                animateScaleX(1.07F);
                animateScaleY(1.07F);
            } else if (!hasFocus) {
                animateScaleX(1F);
                animateScaleY(1F);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the player's audio delay, adds delta, writes it back, then relabels and persists it.
     * The popup passes ±50000. The label divides by 1000 and shows "ms", so each click moves the
     * shown value by 50: 0 becomes 50000, shown as "50 ms".
     */
    public void adjustAudioDelay(long delta) {
        long audioDelay = playerController.mediaPlayer.getAudioDelay();
        audioDelay += delta;
        playerController.mediaPlayer.setAudioDelay(audioDelay);
        updateDelayLabel("audio");
    }

    /**
     * Same read-add-write as the audio version but for the subtitle delay, followed by relabelling
     * and persisting.
     */
    public void adjustSubtitleDelay(long delta) {
        long spuDelay = playerController.mediaPlayer.getSpuDelay();
        spuDelay += delta;
        playerController.mediaPlayer.setSpuDelay(spuDelay);
        updateDelayLabel("subtitle");
    }

    /**
     * For "audio" or "subtitle" it reads the delay back from the player and saves the raw value as
     * a string in its own preference file. It then shows value/1000 with " ms"; integer division
     * truncates toward zero, so -75000 shows "-75 ms" and 1500 shows "1 ms". Any other type shows
     * "0 ms" in both labels. The labels belong to the popup, so this must run only after
     * showSubtitleMenu has found them.
     */
    private void updateDelayLabel(String delayType) {
        if (delayType.equals("audio")) {
            long audioDelay = playerController.mediaPlayer.getAudioDelay();
            String Audio_Delay = "" + (audioDelay / 1000L);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay",String.valueOf(playerController.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            Audio_Delay = Audio_Delay + " ms";
            audioDelayText.setText(Audio_Delay);
        } else if (delayType.equals("subtitle")) {
            long spuDelay = playerController.mediaPlayer.getSpuDelay();
            String Subtitle_Delay = "" + (spuDelay / 1000L);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay",String.valueOf(playerController.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            Subtitle_Delay = Subtitle_Delay + " ms";
            subtitleDelayText.setText(Subtitle_Delay);
        } else {
            String Subtitle_Delay = "" + "0" + " ms";
            subtitleDelayText.setText(Subtitle_Delay);
            audioDelayText.setText(Subtitle_Delay);
        }
    }

    /**
     * Builds a full-screen popup with one radio button per subtitle and audio track from the
     * player, checks the stored selection, and wires the delay steppers and the browse button. It
     * returns without showing anything unless the player exists and is playing, so a paused stream
     * gets no track menu.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context mContext) {
        if (null == playerController || null == playerController.mediaPlayer || !playerController.mediaPlayer.isPlaying()) {

           return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        final View popupView = layoutInflater.inflate(R.layout.subtitle_layout, (RadioGroup) findViewById(R.id.subtitle_radio_group));

        subtitleMenu = new PopupWindow(mContext);
        subtitleMenu.setContentView(popupView);
        subtitleMenu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        subtitleMenu.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Focusable lets remote keys move between the popup's buttons instead of reaching the
        // player behind it.
        subtitleMenu.setFocusable(true);
        // Dismissing the popup hides the system bars again.
        subtitleMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != playerController)
                    playerController.hideSystemUi();
            }
        });

       RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);
       RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
       RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);
       noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track) ;
       noSubtitleText = popupView.findViewById(R.id.tv_no_subtitle_track);
       audioDelayPlus = popupView.findViewById(R.id.audio_delay_plus) ;
       audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
       audioDelayMinus = popupView.findViewById(R.id.audio_delay_minus) ;
       subtitleDelayPlus = popupView.findViewById(R.id.subtitle_delay_plus) ;
       subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
       subtitleDelayMinus = popupView.findViewById(R.id.subtitle_delay_minus) ;
       browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

        // Stored selections are track ids as strings, with "-1" meaning disabled. A missing key
        // gives "", which matches no numeric track id, so nothing is pre-checked.
        subtitleTrackPrefs= getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
      String currentSubTrack=subtitleTrackPrefs.getString("currentSubtitleTrack","");
        audioTrackPrefs= getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
      String currentAudTrack=audioTrackPrefs.getString("currentAudioTrack","");

        int flag = 0;
        if (null != playerController && null != playerController.spuTracks && playerController.spuTracks.length > 0) {
            flag = 1;
            // Each button's view id is its track id, so onCheckedChanged can pass the checked id
            // straight to setSubtitleTrack. Id -1 equals View.NO_ID, so the disabled entry gets
            // 111111, which the listener maps back to -1.
            for (int i = 0; i < playerController.spuTracks.length; i++) {
                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setText(playerController.spuTracks[i].name);
                // track id -1 (disabled) gets a placeholder view id
                if (playerController.spuTracks[i].id == -1) {
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(playerController.spuTracks[i].id);
                }
                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if(currentSubTrack!=null){

                    if(currentSubTrack.equals(String.valueOf(playerController.spuTracks[i].id)))
                    {
                        // setChecked runs before any checked-change listener is attached below, so
                        // restoring the saved track neither calls setSubtitleTrack nor closes the
                        // popup.
                        radioButton.setChecked(true);
                    }
                }
                subtitleRadioGroup.addView(radioButton);
            }
        }

        int flag_audio = 0;
        // Audio uses the substitute 1111111 for track -1, so the two groups' disabled entries
        // never share an id.
        if (null != playerController && null != playerController.audioTracks && playerController.audioTracks.length > 0) {
            flag_audio = 1;
            for (int i = 0; i < playerController.audioTracks.length; i++) {
                RadioButton radioButton = new RadioButton(mContext);
                radioButton.setText(playerController.audioTracks[i].name);
                if (playerController.audioTracks[i].id == -1) {
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(playerController.audioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if(currentAudTrack!=null){

                    if(currentAudTrack.equals(String.valueOf(playerController.audioTracks[i].id)))
                    {
                        radioButton.setChecked(true);
                    }
                }
                audioRadioGroup.addView(radioButton);
            }
        }

        // When the player offered no subtitle tracks, the "no subtitle" message replaces the empty
        // group; the audio block below does the same for audio.
        if (flag == 0) {
            if (noSubtitleText != null)
                noSubtitleText.setVisibility(View.VISIBLE);
        } else {
            if (noSubtitleText != null)
                noSubtitleText.setVisibility(View.GONE);
        }

        if (flag_audio == 0) {
            if (noAudioTrackText != null)
                noAudioTrackText.setVisibility(View.VISIBLE);
        } else {
            if (noAudioTrackText != null)
                noAudioTrackText.setVisibility(View.GONE);
        }

        // Fills both labels from the player at once, which also writes the current delays to their
        // preference files.
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");

        // The four steppers move their delay by 50000 raw units, shown as 50 ms, per click.
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(50000);
            }
        });

        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustAudioDelay(-50000);
            }
        });

        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(50000);
            }
        });

        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleDelay(-50000);
            }
        });


        // Choosing a subtitle saves its id, mapping 111111 back to -1, applies it to the player,
        // and closes the popup after 500 ms.
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                  subtitleTrackEditor.putString("currentSubtitleTrack",String.valueOf(-1));
                    playerController.setSubtitleTrack(-1);
                } else {

                    subtitleTrackEditor.putString("currentSubtitleTrack",String.valueOf(checkedId));
                    playerController.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitleMenu.dismiss();
                    }
                }, 500);
            }
        });

        // Mirror of the subtitle listener for audio, with 1111111 mapped back to -1.
        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                audioTrackEditor = audioTrackPrefs.edit();
                if (checkedId == 1111111) {
                    audioTrackEditor.putString("currentAudioTrack",String.valueOf(-1));
                    playerController.setAudioTrack(-1);
                } else {

                    audioTrackEditor.putString("currentAudioTrack",String.valueOf(checkedId));
                    playerController.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitleMenu.dismiss();
                    }
                }, 500);
            }
        });

       // A tap on the popup's background layout closes it.
       subtitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                subtitleMenu.dismiss();
            }
        });

       browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               openFilePicker();
           }
       });

        subtitleMenu.setBackgroundDrawable(new BitmapDrawable());
        subtitleMenu.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Read from the "allowedFormat" preferences in onCreate and passed to every startPlayback
     * call.
     */
    public String allowedFormat;


    /**
     * Runs each time the activity returns to the front, so the list is reloaded and the requested
     * channel restarted on every resume, not just the first. It ends with startPlayer to show the
     * overlay.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(playerController!=null) {
            playerController.hideSystemUi();
        }

    // "0" loads all channels minus locked categories, "-1" loads the favourites, and anything else
    // loads one category. Every branch then plays openedChannelNumber from the result or shows the
    // no-channel message.
    if(openedCategoryId!=null && !openedCategoryId.equals("") && openedCategoryId.equals("0")) {
        loadLiveChannels();

        if (currentChannels != null && currentChannels.size() != 0) {
            playChannelAt(currentChannels, openedChannelNumber);
        }
        else{
            showNoChannels();
        }
    }
    else if(openedCategoryId!=null && !openedCategoryId.equals("") && openedCategoryId.equals("-1")) {
        loadFavouriteChannels();

        if (currentChannels != null && currentChannels.size() != 0) {
            playChannelAt(currentChannels, openedChannelNumber);
        }
        else{
            showNoChannels();
        }

    }
    else {

        loadCategory(openedCategoryId);
        if (currentChannels != null && currentChannels.size() != 0) {
            playChannelAt(currentChannels, openedChannelNumber);
        }
        else{
            showNoChannels();
        }
    }


        startPlayer();

    }
    /**
     * Pauses playback, swaps in the play button, and shows the overlay with a fresh hide timer, so
     * the overlay is up when the activity comes back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        cancelHideOverlay();
        showControls();
        scheduleHideOverlay();
        if (playerController.mediaPlayer != null && pauseButton != null) {
            playerController.mediaPlayer.pause();
            showPlayButton();
        }
    }

    /**
     * Most buttons act only while the control row is already visible. When it is hidden, the first
     * press just reveals the overlay, so a remote press never changes playback unseen. Every path
     * restarts the 7-second hide.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // The aspect ratio changes only while the media is playing; otherwise the press only
            // keeps the overlay up.
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
                        playerController.toggleAspectRatio();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Shows or hides the app bar and moves focus to it.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            // Starts playback and moves focus to pause, which now takes play's place.
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null && playButton != null) {
                        playerController.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null && pauseButton != null) {
                        playerController.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Advances the position with wrap and updates the title and openedVideoID at once.
            // startPlayback waits 1500 ms on a switchHandler cleared first, so pressing next
            // repeatedly plays only the last channel reached. The EPG refresh waits 300 ms the
            // same way.
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null) {
                        nextButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        switchingChannel = true;
                        selectNextChannel();
                        int index = playerController.getPosition();
                        if (currentChannels != null && index <= currentChannels.size() - 1) {
                            final String channelName = currentChannels.get(index).getName();
                            final String channelNumber = currentChannels.get(index).getNum();
                            final String streamID = currentChannels.get(index).getStreamId();

                            playerController.setTitle(channelNumber + " - " + channelName);
                            SharedPreferences.Editor ed = openedVideoPrefs.edit();
                            ed.putInt("openedVideoID", Integer.parseInt(streamID));//getting the current playing stream
                            ed.apply();
                            // The delayed task reads currentChannels when it fires, using the
                            // index captured now.
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerController.startPlayback(streamUrl, Integer.parseInt(currentChannels.get(index).getStreamId()),allowedFormat,fullscreen);
                                    playerController.retryCount = 0;
                                    playerController.retrying = false;
                                }
                            }, 1500);

                            playbackHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();
                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateNowPlaying( currentChannels.get(index).getEpgChannelId(), currentChannels.get(index).getStreamIcon());
                                }
                            }, 300);

                            currentVideoId = Integer.parseInt(currentChannels.get(index).getStreamId());
                            if( playingEditor != null) {
                                playingEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(index).getStreamId()));
                                playingEditor.apply();
                            }

                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Same flow as next but steps back. The index >= 0 test also rejects the -1 that
            // wrap-around on an empty list produces.
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null) {
                        prevButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        selectPreviousChannel();
                        switchingChannel = true;
                        int index = playerController.getPosition();
                        // Past this check the title, openedVideoID, stored stream id and position
                        // all describe the channel at index.
                        if (currentChannels != null && index >= 0 && index <= currentChannels.size() - 1) {
                            final String channelName = currentChannels.get(index).getName();
                            final String channelNumber = currentChannels.get(index).getNum();
                            final String streamID = currentChannels.get(index).getStreamId();
                            playerController.setTitle(channelNumber + " - " + channelName);
                            SharedPreferences.Editor ed = openedVideoPrefs.edit();
                            ed.putInt("openedVideoID", Integer.parseInt(streamID));//getting the current playing stream
                            ed.apply();
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerController.startPlayback(streamUrl, Integer.parseInt(currentChannels.get(index).getStreamId()),allowedFormat,fullscreen);
                                    playerController.retryCount = 0;
                                    playerController.retrying = false;
                                }
                            }, 1500);
                            playbackHandler.removeCallbacksAndMessages(null);
                            showLoadingProgram();

                            playbackHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateNowPlaying( currentChannels.get(index).getEpgChannelId(), currentChannels.get(index).getStreamIcon());
                                }
                            }, 300);
                            currentVideoId = Integer.parseInt(currentChannels.get(index).getStreamId());
                            if( playingEditor != null) {
                                playingEditor.putString("currentlyPlayingVideo", String.valueOf(currentChannels.get(index).getStreamId()));
                                playingEditor.apply();
                            }
                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                positionEditor.apply();
                            }
                        }
                    }
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
            // Opens the track popup only when the controls were already visible, and only if media
            // is playing.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    showSubtitleMenu(context);
                } else {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                }
                break;
        }

    }

    /**
     * Channel up and down act on key down. They show the overlay first and then click next or
     * previous. onClick needs the control row visible, so without showControls the click would
     * only reveal the overlay.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        boolean isFirstPress = keyEvent.getRepeatCount() == 0;
        int action = keyEvent.getAction();

        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Other keys go to default handling; the digits, D-pad and media keys are acted on in
            // onKeyUp.
            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Most remote keys act on key up: digits for channel entry, center and enter to reveal the
     * overlay, D-pad up and down to change channel, and media keys for play and pause.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent){
        boolean isFirstPress = keyEvent.getRepeatCount() == 0;

        switch (keyCode) {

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
                // Each digit cancels the pending jump and restarts the 3-second timer, so digits
                // typed less than 3 s apart form one number: 1, 2, 5 looks up "125".
                numberInputHandler.removeCallbacksAndMessages(null);

                if (keyCode == KeyEvent.KEYCODE_0) {
                    digitBuffer.append(0);
                } else if (keyCode == KeyEvent.KEYCODE_1) {
                    digitBuffer.append(1);
                } else if (keyCode == KeyEvent.KEYCODE_2) {
                    digitBuffer.append(2);
                } else if (keyCode == KeyEvent.KEYCODE_3) {
                    digitBuffer.append(3);
                } else if (keyCode == KeyEvent.KEYCODE_4) {
                    digitBuffer.append(4);
                } else if (keyCode == KeyEvent.KEYCODE_5) {
                    digitBuffer.append(5);
                } else if (keyCode == KeyEvent.KEYCODE_6) {
                    digitBuffer.append(6);
                } else if (keyCode == KeyEvent.KEYCODE_7) {
                    digitBuffer.append(7);
                } else if (keyCode == KeyEvent.KEYCODE_8) {
                    digitBuffer.append(8);
                } else if (keyCode == KeyEvent.KEYCODE_9) {
                    digitBuffer.append(9);
                }
                channelJumpText.setText(digitBuffer.toString());
                channelJumpLayout.setVisibility(View.VISIBLE);

                // Jump to the typed channel number after 3 seconds without input
                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String channelNr = digitBuffer.toString();
                        channelJumpText.setText("");
                        channelJumpLayout.setVisibility(View.GONE);
                        // Looks up channel numbers equal to the typed string across all live
                        // channels. This local hides the searchResults field.
                        ArrayList<LiveCategory> searchResults = channelDb.getStreamsByNumber(channelNr, "live");
                        // The buffer is emptied right after being read, so the next digit starts a
                        // new number even when this lookup fails.
                        digitBuffer.setLength(0); // reset buffer.
                        // No match shows the not-found message for 1000 ms.
                        if (searchResults == null || searchResults.size() == 0) {
                            channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                            channelJumpLayout.setVisibility(View.VISIBLE);

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    channelJumpText.setText("");
                                    channelJumpLayout.setVisibility(View.GONE);
                                }

                            }, 1000);
                        }

                        else {

                            // If any match lies in a locked category, the jump is refused with the
                            // same message as no match.
                            if (channelDb.getLockedCategoryCount() > 0 && searchResults != null && lockedCategoryIds != null  &&  containsAnyLocked(searchResults, lockedCategoryIds)) {
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }

                                }, 1000);

                            } else {


                                // Plays the first match at once, without the 1500 ms delay, titled
                                // with the digits as typed, so "007" shows "007 - name". The
                                // player position and the stored list position stay unchanged, so
                                // next and previous afterwards step from the channel played before
                                // the jump.
                                cancelHideOverlay();
                                showControls();
                                scheduleHideOverlay();
                                final String streamID = searchResults.get(0).getStreamId();
                                final String channelName = searchResults.get(0).getName();
                                final String epgID = searchResults.get(0).getEpgChannelId();
                                final String channelLogo = searchResults.get(0).getStreamIcon();
                                playerController.setTitle(channelNr + " - " + channelName);
                                playerController.startPlayback(streamUrl, Integer.parseInt(streamID), allowedFormat, fullscreen);
                                playerController.retryCount = 0;
                                playerController.retrying = false;
                                showLoadingProgram();

                                // The EPG panel is updated directly here rather than through
                                // playbackHandler's 300 ms delay.
                                updateNowPlaying(epgID, channelLogo);


                                currentVideoId = Integer.parseInt(streamID);
                                if(playingEditor != null)
                                {
                                    playingEditor.putString("currentlyPlayingVideo", streamID);
                                    playingEditor.apply();
                                }


                                searchResults.clear();


                            }


                        }
                    }
                }, 3000);
                break;
            // Center and enter reveal the overlay only when it is hidden, and focus play or pause
            // to match the player. With the overlay up, the key is consumed here without further
            // action.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    if (playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            // Left and right only restart the hide timer and do not show a hidden overlay.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideOverlay();
                scheduleHideOverlay();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideOverlay();
                scheduleHideOverlay();
                break;
            // D-pad down clicks previous after showing the overlay, so the click changes the
            // channel instead of just revealing the controls.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_prev).performClick();
                break;
            // D-pad up clicks next the same way.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_next).performClick();
                break;


            // Play acts only on the first press and only when not already playing; held-key
            // repeats are ignored.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && playerController.mediaPlayer != null && !playerController.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    playerController.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            // Stop and pause both pause rather than stop, so playing resumes from the same stream.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isFirstPress && playerController.mediaPlayer != null && playerController.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    playerController.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideOverlay();
                showControls();
                scheduleHideOverlay();
                findViewById(R.id.exo_rew).performClick();
                break;
            // Toggle keys: a first press while stopped starts playback. Any other case with a
            // player pauses, including a held-key repeat while stopped.
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isFirstPress && playerController.mediaPlayer != null && !playerController.mediaPlayer.isPlaying()) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    playerController.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (playerController.mediaPlayer != null) {
                    cancelHideOverlay();
                    showControls();
                    scheduleHideOverlay();
                    playerController.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            default:
                return super.onKeyUp(keyCode, keyEvent);
        }
        return true;
    }


    /**
     * Flips a view between VISIBLE and GONE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }


}
