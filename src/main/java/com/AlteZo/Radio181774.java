/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService. A
 * separate playlist manager service loads, expands and saves that playlist in the background and
 * reports back through local broadcasts. onCreate either builds the playlist straight from
 * resource arrays or asks the manager for a saved copy. onStart binds the audio service and
 * registers the broadcast receivers that onStop removes again. Buttons, list taps and context-menu
 * items send intents to the service, and its broadcasts update the title, elapsed time and
 * play/pause buttons. Track-info lookups run as tasks behind a progress dialog that leads to an
 * info dialog, and ringtone requests pass write-settings and storage permission checks before
 * reaching a ringtone service.
 */
package com.AlteZo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. The adapter built in refreshPlaylistView therefore reports taps and long
 * presses on rows straight back to this activity.
 */
public class Radio181774 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Set in onCreate from R.id.recycler. Handlers such as playTrack and the service receiver call
     * getAdapter on it directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this screen shares one helper. It is read only by
     * isParentReachable.
     */
    private static AndromoActivity.AndromoHelper parentResolver = new AndromoActivity.AndromoHelper();
    private static boolean firstRun = true;
    /**
     * Stays -1 until onCreate resolves the app-name resource id. Both share paths use it to build
     * the fallback "listening to" text when an item has no usable title.
     */
    int defaultTitleId = -1;
    private Playlist playlist;
    /**
     * True only on a cold launch that did not come from the notification. It is cleared as soon as
     * a first track has been offered to the service, whether or not the service was free to play
     * it.
     */
    private boolean autoPlayOnStart;
    /**
     * Together with pendingPermissionType, carries a ringtone request across the write-settings
     * screen and the storage permission prompt. -1 means no request is waiting, and both are set
     * back to -1 once the request runs or is declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the request type: 1 for ringtone, 2 for notification sound, 3 for alarm. The same
     * value is passed to requestPermissions as the request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 when there is none. Whichever
     * of onServiceConnected and refreshPlaylistView first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean retainingInstance;
    private AudioCacheBinding pendingDialog;
    /**
     * Cancelled and dropped in onStop, so a sync pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Default icon and text colours. applyThemeColor replaces both from the toolbar theme or from
     * the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved across recreation
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Saved under LastBad7Html and compared in isDifferentFromLastBad. While it matches a live
     * stream's uri, a track-info request for that stream skips the network fetch and shows the
     * item without metadata.
     */
    volatile String lastBadHtml;
    /**
     * Receives the bound AudioService and reconciles it with the playlist this activity has
     * loaded: an empty service adopts ours, and a matching service lends us its own copy.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marking the binding as live lets onStop unbind it and lets playTrack skip rebinding.
            serviceBound = true;
            // Title, elapsed time and buttons can be filled in only now, because before this
            // callback there was no service to query.
            updateNowPlayingUi();

            // A service already paused on this playlist starts the blinking elapsed-time display,
            // the same effect a Paused broadcast has.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play never interrupts the service, as in refreshPlaylistView: only a stopped
                // service, or one paused on another playlist, starts a track.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // if service doesn't have playlist, send the one that we have loaded
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service takes our playlist with auto-play off, so it stays idle until a
                    // play intent names a track.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Loaded playlist matches the service's one, so use the service's copy
                    playlist = servicePlaylist;
                    // After the swap the activity and the service share one Playlist object, so
                    // current index and player state cannot drift apart between them.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter may still hold the playlist that was loaded locally, so it is
                    // switched to the service's object as well.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both requests are
                // cleared even when canAutoPlay is false, so a service that is busy now is not
                // asked again later. Example: the service is playing this same playlist, so
                // isStopped and isPaused are both false, canAutoPlay is false and the request is
                // dropped.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared here. audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost.
            serviceBound = false;
        }
    };
    /**
     * When it connects, it points the cache service at audio_cache.dat and then merges in this
     * screen's Radio181774_cache.dat. When it disconnects, the pending dialog binding is dropped
     * along with the connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181774_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost.
            cacheBound = false;
            pendingDialog = null;
        }
    };
    /**
     * Created during construction of the activity, which happens on the UI thread, so posted
     * runnables run on the main looper. Dialog work coming from task callbacks is routed through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * The last title passed to setTrackTitle. It is saved as StatusText so the title survives
     * recreation, and the Stopped handling reads it to tell a real title from the no_track
     * placeholder.
     */
    private String statusText;
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, before the connection arrives. This stops onStart from
     * binding twice and lets onStop unbind a bind that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the share action. They all start true, and no code
     * in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    private int lastRotation = -1;   // initial value meaning not set yet
    /**
     * Each run flips the elapsed-time view between visible and invisible, so it blinks while
     * playback is paused. titleVisible alternates, so two runs bring the view back to where it
     * started. The Paused handling starts it, and Preparing, Stopped and Playing stop it and force
     * the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private boolean titleVisible = false;
    /**
     * Polls the service position once a second and reposts itself only while isPlaying is true, so
     * the loop ends by itself on pause or stop. A position of -1 means none is known and shows
     * 0:00; any other value is formatted by TimeFormatter.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                }
                else {
                    // Without a seek bar, the time view carries the repost instead.
                    // setCurrentTimeText, called just above, has looked the view up if it was not
                    // cached yet.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };
    /**
     * Kept only while needsRefresh is true, and set to null when onCreateOptionsMenu removes the
     * item. startRefreshProgress expands its action view, or defers the start through
     * progressStartPending while the item is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist can be expanded, which keeps the refresh action in the menu.
     */
    private boolean needsRefresh;
    /**
     * Whether the resource arrays describe a playlist that needs expanding. It decides whether
     * onRestart reloads the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh-indicator start that was requested before the menu existed.
     * onCreateOptionsMenu replays it once the refresh item is available.
     */
    private boolean progressStartPending;
    /**
     * This field and the trackInfo strings below hold the content of the track-info dialog.
     * showTrackInfo or the TrackInfoListener fill them in, onSaveInstanceState stores them and
     * onPrepareDialog renders them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, so a non-null value means a lookup is under way. It is
     * saved as GettingTrackInfo, and onCreate then treats the screen as showing track info.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup that is running. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181774_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts keep the manager and audio service messages inside this process.
        // onStart needs this instance before it can register any receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181774_activity_title);

        // The controls layout is placed through a ViewStub. With an inflated id of -1, the
        // inflated root keeps the id it has in radio_controls. If nothing is inflated, the stub is
        // hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons does the same lazy lookup.
        // Each button is wired only if the layout actually has it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes never resize the list view itself, which lets it
        // skip some layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value set earlier is kept.
        if (defaultTitleId == -1) {
            defaultTitleId = ThemeResolver.getAppNameResId(this);
        }

        // This local copy mirrors the saved flag, but it also becomes true when a lookup was in
        // progress. A restored fetch therefore counts as showing track info even if the dialog
        // never opened, and that choice feeds the maxAge decision below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // These keys must match the ones written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            // Restored so onPrepareDialog can rebuild the info dialog after recreation without
            // fetching again.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitle puts statusText and the title view back in agreement.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags keep the refresh state and the expandability result from before
            // recreation, so they need not be recomputed.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Playlist
        boolean fromNotification = false;

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // A missing AutoPlayTrack extra yields -1, meaning no specific track was asked for.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: after a rotation the saved state is present, and after a notification tap
        // fromNotification is true, so in both cases nothing starts playing on its own.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        if (!Radio181774_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager isn't active, so it's a good time to start it if necessary
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181774_track_types, R.array.Radio181774_track_files);
            // An expandable playlist is loaded from the manager's saved JSON. The reply arrives in
            // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
            // an expand.
            if (playlistExpandable) {
                needsRefresh = true;
                // The limit is 0 when track info is, or was being, shown, and 86400000 ms (24
                // hours) otherwise. The manager decides how the limit applies to the saved file's
                // age.
                long maxAge = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) maxAge = 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // nothing to expand, so set up and show a new list
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Uses the same key string as expandPlaylist.
                playlistExpander.key = "Radio181774/radio_playlist_4";

                // Built directly from the files, titles, descriptions and types arrays, so no
                // background work is needed.
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Radio181774_track_files,
                        R.array.Radio181774_track_titles, R.array.Radio181774_track_descriptions,
                        R.array.Radio181774_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference through getShuffleMode, and repeat
                // always starts OFF.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();

                playlist = trackExpander.build();

                // Creates the adapter, and can start auto-play right away if the service connected
                // before this point.
                refreshPlaylistView();
            }
        }
        else {
            // Already loading or expanding
            if (savedInstanceState == null) {
                // Only a fresh launch computes these flags again; after recreation the values
                // restored from the bundle are kept.
                needsRefresh = Playlist.isExpandable(this, R.array.Radio181774_track_types, R.array.Radio181774_track_files);
                playlistExpandable = needsRefresh;
            }
            // If the manager is expanding, the refresh indicator starts now, or is deferred until
            // the menu exists.
            if (Radio181774_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content Ad
        LinearLayout containerView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, containerView);

        // Records the display rotation that was current when the screen was created.
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            int rotation = defaultDisplay.getRotation();
            lastRotation = rotation;
        }

        // -1 tells applyThemeColor to take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Colours the play, pause and stop icons and the title and time text. A colour of -1 reads the
     * text colour of the toolbar theme; when that theme attribute is missing (resource id 0),
     * iconColor keeps the value it had. Any other colour is used as given.
     */
    private void applyThemeColor(int color) {
        // -1 means take the color from the toolbar theme
        if (color == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }
        // iconTint starts equal to iconColor and is replaced by a secondary colour derived from it
        // only when a toolbar theme exists.
        iconTint = iconColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }

        // Each view is optional in the layout, so each one is null-checked before it is coloured.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction is never changed in this class, so the share item is pinned to the
        // action bar with its icon.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A start requested earlier
        // through progressStartPending is replayed now that the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        }
        else {
            // Setting the reference to null keeps startRefreshProgress from expanding an item that
            // has been removed from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and player state every time the screen leaves the foreground;
     * restoreListScroll reads listIndex back later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * then reports -1), for example when one row is taller than the screen. commit writes
     * synchronously, so the values are stored before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current track are written only when a playlist
                        // exists, so earlier values stay in place otherwise.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that a configuration change is under way; the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background with an expandable playlist: the manager's status decides
     * what happens next. EXPANDED leads to a fresh expand and SAVED to a load with a 24-hour
     * limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio181774_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);  // 24-hr cache
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made elsewhere is picked up.
        playerMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. The START intent carries the
        // player-type extra, and the connection callback handles the playlist hand-over.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when onStop has cleared it, so a restart registers each
        // receiver exactly once. This one listens for state, now-playing text, position, track and
        // error broadcasts.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Ringtone results arrive from SetRingtoneService as either RINGTONE_SET or ERROR.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.AlteZo.Radio181774.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Returns at once until the first connection has set audioService. On later starts it
        // refreshes from the service reference kept since then.
        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the item under GettingTrackInfo makes onCreate treat the restored screen as
        // showing track info.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int value = view.getScrollY();
                trackInfoScrollY = value;
                outState.putInt("TrackInfoScrollY", value);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop, unless the manager is already saving or
        // expanding, so two writes of the same file are not started together.
        if (playlistExpandable && !Radio181774_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass; its loops also check isCancelled to stop
        // early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was issued, connected or not. bindRequested is reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are removed so that no broadcast reaches the stopped screen; onStart creates
        // and registers them again.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // updateNowPlayingUi rewrites the title only while trackTitleView is null. Clearing it
        // here makes the next update show the service's current title, and the seek bar is looked
        // up again on the next Stopped state.
        trackTitleView = null;
        seekBar = null;
        // Also cancels a deferred start, so the indicator does not reappear when the menu is
        // rebuilt.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup still running and drops the service reference; the binding itself was
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play always hands this playlist to the service again and starts it at the playlist's
        // current row, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop only send an action to the service; the button and title changes
            // follow from the service's STATE_CHANGED broadcast.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves, and the list redraws to show the new
            // selection.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Works like the previous button. The local advance uses MANUAL mode, so the move
            // counts as the user's choice.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, saves the new mode
            // and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no playlist or no mode. Example: a playlist on ONE_TRACK moves to ALL_TRACKS with
            // the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position first, so restoreListScroll can return to it when the
                // expanded list is shown.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;

            case R.id.goto_current_track: {
                // This screen has no jump to the current track; the item only shows a toast.
                Toast.makeText(Radio181774.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.share: {
                // Share text is chosen in this order: the service's now-playing title, plus the
                // uri for remote items; otherwise the playlist's current row through
                // buildNowPlayingText; otherwise a listening_to line with the app name.
                String sharingIntro = "";
                if (audioService != null && audioService.isActive()) {
                    // Share the currently playing title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as if it were a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            sharingIntro = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        // Only a remote item adds its uri. Example: a title with a remote item
                        // gives the listening_to text, then a space, then the uri. With no title,
                        // the uri alone is shared.
                        if (item1.isRemote()) {
                            if (sharingIntro.length() > 0) {
                                sharingIntro += " ";
                            }
                            sharingIntro += item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    sharingIntro = buildNowPlayingText(item1);
                }

                if (sharingIntro.length() == 0) {
                    // No title, so share the page title
                    sharingIntro = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultTitleId));
                }

                String shareText = sharingIntro;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                // Shuffle and repeat chosen from the menu pass a null message, so no toast is
                // shown. The shuffle cases leave result false, so they also reach super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_all: {
                // Without a playlist these repeat choices are not handled here and fall through to
                // super.
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.stop: {
                // Stop from the menu counts as handled even when no service is bound.
                result = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
        }

        // Items not handled here go to the base activity's menu handling.
        return (result ? true : super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a playlist description with the shared key, current shuffle and repeat OFF, and
     * places it in the manager's static slot. It then starts the manager's EXPAND action with the
     * resource array ids and the JSON file name, asking for a save once expanding is done. The
     * result arrives as PLAYLIST_EXPANDED, which stops the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181774.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181774_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio181774/radio_playlist_4";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        Playlist loadedPlaylist = playlistExpander.build();

        // The manager reads this static slot, and savePlaylist writes the same slot. The hand-off
        // therefore depends on the slot being set before the intent is started.
        Radio181774_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181774_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181774_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181774_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181774_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181774_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise passes the playlist to the existing
     * adapter. It then restores the scroll position and, if the service is bound, honours a
     * pending auto-play. Example: a service paused on a different playlist is free and the track
     * plays; a service paused on this playlist is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181774);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // An explicit track index wins over autoPlayOnStart and is consumed whether or not it
            // was allowed to play.
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so autoPlayOnStart is not touched.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Reads back the row saved by saveListState, or 0 when none has been saved yet.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The stored preference wins; otherwise the loaded playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getAudioPreferences();
        String storedMode = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not audio is
     * actually playing. Many UI updates and the service receiver are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Asks the manager to read the saved JSON if it is within maxAge. The reply is PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.AlteZo.Radio181774.PlaylistManager.action.LOAD", null,
                this, Radio181774_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181774_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 this permission is granted at install time; from API 23 on, the user must
        // allow it on a system settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Records the pending request and asks the user. OK opens the system write-settings page for
     * this app's package with request code 50, which onActivityResult matches. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; permission is checked again with canWriteSettings. If it is
        // granted and a request is still pending, the flow moves on to the storage-permission
        // step.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A file shared by name, separate from the activity's own getPreferences file that holds the
     * list position. It stores PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE.
     * Playlists built in this class still start with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates both the activity's playlist and the service's playlist, which may be the same
     * object. It stores PLAYLIST_MODE so getShuffleMode picks the mode up for playlists built
     * later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs: id 3 is the indeterminate progress shown while track info loads, and id
        // 2 is the info dialog itself. Other ids go to the base class.
        switch (id) {
            case 3:
                // Progress shown while track info is being fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the task and removes dialog 3 so it is built
                // fresh next time. With no task running, the cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional field shows its heading, divider and text only when it is
                // non-empty; otherwise all three are set to GONE. The title always shows, using
                // track_has_no_title when it is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // The lookups are optional, so a layout that lacks a view simply skips it.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only field here that restores the scroll offset.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the previous scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the content has
                                // a height; the return then ends preparation, since no field
                                // follows.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Preparing the progress dialog is what starts the lookup. showDialog(3) leads
                // here, and the item decides which kind of task runs.
                final AudioItem selected = trackInfoItem;
                if (selected == null) {
                    if (handler != null) {
                        // With no item there is nothing to fetch. Removing the dialog is posted so
                        // it runs after the current showDialog call has finished.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream status, unless the uri equals lastBadHtml; in that
                // case the item is shown without metadata.
                if (selected.type.isLiveStream()) {
                    if (isDifferentFromLastBad(selected.uri)) {
                        trackInfoItem = selected;
                        StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus track) {
                                showTrackInfo(selected, track);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only -3 and -1 keep the URL, so it is not asked again.
                                if (code == -3 || code == -1) {
                                    // Stored only for these two codes; any other error leaves
                                    // lastBadHtml as it was.
                                    lastBadHtml = html;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        // Keeping the task lets the progress dialog's cancel and onDestroy stop
                        // it.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{selected.uri});
                    }
                    else {
                        // same source failed before, so show the item without metadata
                        showTrackInfo(selected, ShoutcastStatus.empty());
                    }
                    return;
                }

                // Items that are not live streams read their tags: assets through an
                // AssetFileDescriptor, and everything else over HTTP.
                trackInfoItem = selected;

                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Artist, album and year come from the tags, the rest from the item.
                        removeDialog(3);
                        // Clearing the task and the item marks the lookup as finished before the
                        // info dialog opens.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        trackInfoTitle = selected.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = selected.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // Opening dialog 2 goes through onPrepareDialog case 2, which renders the
                        // fields set just above.
                        showDialog(2);
                    }
                };

                if (selected.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = selected.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or
                        // empty folder leaves the uri unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(selected, ShoutcastStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{selected.uri});
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Last step of a ringtone request. With WRITE_EXTERNAL_STORAGE granted, it calls setRingtone
     * at once (1 ringtone, 2 notification, 3 alarm) and clears the pending request. Otherwise it
     * asks for the permission, first showing a rationale dialog when the system says one is due.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should give explanation to requesting permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as the request code; it still holds
                                // requestType, since nothing resets it before OK is pressed.
                                ActivityCompat.requestPermissions(Radio181774.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                // The request type doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ring types from handleStoragePermission, and the row comes from
        // pendingTrackIndex. The pending request is cleared afterwards whether the permission was
        // granted or not.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist and a valid row. It then refuses live
     * streams, and refuses ringtones on devices without telephony. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
     * callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(resId);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, as on devices
        // without a phone radio, returns false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStatus track) {
        // Called from the stream task's success callback and from the asset failure path. The UI
        // work below is posted to the handler, so it runs on the main looper whichever thread
        // called.
        trackInfoTask = null;   // task has finished its work, so clear the reference from the activity
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String extraText;

                    // Compared by reference with ShoutcastStatus.empty(), so only that shared
                    // instance counts as no metadata.
                    if (track != null && track != ShoutcastStatus.empty()) {
                        // Shoutcast stream
                        String separator = System.getProperty("line.separator");

                        // The song title is placed under the station title after a blank line: the
                        // item title, two line separators, then the song.
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds one line each for online or offline (a non-zero streamStatus
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        extraText = getString((track.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners)) + separator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners)) +
                                separator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners)) + separator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        extraText = "";
                    }

                    trackInfoShoutcast = extraText;
                    // The tag fields are cleared because this path has no artist, album or year to
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        // False for a null url or when it equals lastBadHtml, and true otherwise.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty name. The cache service turns the name into
        // a path before File.exists checks it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeats replace the text instead of queueing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then starts the SAVE action for
     * the JSON file. The PLAYLIST_SAVED reply is received, but nothing is done with it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181774.PlaylistManager.action.SAVE", null,
                this, Radio181774_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181774_playlist.json");
        Radio181774_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Brings a newly loaded playlist in line with the one held by the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service already holds a playlist, the loaded one takes over the service's
        // current row and player state, so the UI matches what is playing. If the service's
        // playlist matches neither the activity's playlist nor the loaded one, the method returns
        // without handing anything over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise that item is found in the loaded list by identity,
                    // then by uri. Example: the service plays an item that sits at index 2 in the
                    // loaded list, so the loaded list's current index becomes 2.
                    if (serviceCurrentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceCurrentIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(serviceCurrentIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // The player state is copied even when the service's playlist equals the
                // activity's, so the new object reports the live state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Apart from the early return, the service ends up holding the loaded playlist
            // whenever both objects exist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // The lower-cased activity type plus a suffix gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the playlist's current row and takes the item from the adapter. Only when an item
     * exists and a service is connected does it hand the playlist over and start the PLAY action
     * for that row. If the binding has dropped, the same intent is used to bind again, and the
     * connection callback then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached view makes updateNowPlayingUi rewrite the title for the new
                // track.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Without a menu item the start is deferred and onCreateOptionsMenu replays it. Either way,
     * progressStartPending ends up saying whether a start is still owed.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * Also cancels a deferred start, so a menu rebuilt later does not show the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Does nothing unless the service holds this screen's playlist. When the service is active it
     * sets the title (only while the view is not cached), sets the elapsed time and, while
     * playing, schedules progressTask a second later. When it is inactive, the time resets to
     * 0:00. The buttons follow isPlaying in both cases.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.isActive()) {
                    // Service has audio loaded for us, so update our UI to reflect its status
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        currentTimeView.postDelayed(progressTask, 1000);
                    }
                }
                else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Looks the view up lazily; if the layout has no time view the call does nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it can still be saved and
        // compared.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while audio is playing and the service holds this playlist; otherwise
        // Play shows. Example: while another screen's playlist plays, isService is false and Play
        // stays visible here.
        boolean isService = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isService) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isService) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int headerBgColor, int headerTextColor) {
        // -1 means no background colour was found, so the controls keep their own background. The
        // text colour always goes to applyThemeColor, where -1 again means the toolbar theme.
        if (headerBgColor != -1) {
            toolbarColor = headerBgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(headerTextColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the long-press menu. Group ids select the action (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), and the item id carries the row, which
        // onContextItemSelected reads back. An invalid row gets no entries at all.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the refusal in
            // setRingtone.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means no row, and such items go to the base class. The
        // group id picks the action.
        int index = item.getItemId();
        boolean result = true;

        if (index == -1) {
            result = super.onContextItemSelected(item);
        }
        else {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 share one path: without write-settings permission the request
                    // waits for the settings page; with it, the request moves on to the
                    // storage-permission check.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        // The share intent is sent only if a playlist and an item were found; each
                        // failure shows its own toast.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String shareText = buildNowPlayingText(selected);
                                if (shareText.length() == 0) {
                                    // No title, so share the page title
                                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info: fetch it first, the info dialog follows
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose the lookup.
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download, then play once the download is complete
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            // Distinct request codes keep each PendingIntent separate; with the
                            // same code and an equal intent, getService would hand back the
                            // existing one.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = selected.title;

                            // The play intent carries everything the service needs later without
                            // this activity: the row, the player type, the playlist id, the
                            // manager prefix, the title and a PendingIntent that reloads the saved
                            // playlist.
                            Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio181774_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                            }

                            Intent loadRequest = Radio181774_PlaylistManager.createLoadIntent(this, "Radio181774_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadRequest, 0);

                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // Without a bound cache service the download is started by intent;
                                // otherwise the bound service is called directly with the same uri
                                // and play intent.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Downloads the row without playing it afterwards, through the same two routes
                    // as the download-and-play case.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.downloadFile(selected.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both ids play the row.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause applies only when the service holds this playlist and the row is its
                    // current one; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule as pause: this playlist and its current row only.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewinds the current track and resets its stored progress to 0. For any other
                    // row only the stored progress is reset, which needs the cache service. The
                    // list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean itemsChanged = false;

                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelected = playlist.isCurrentIndex(index);

                        if (isCurrent && isSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            itemsChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                itemsChanged = true;
                            }
                        }

                        if (itemsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deletes the row's cached file, by intent when the cache service is not bound
                    // and by a direct call otherwise.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCacheFile(selected.uri);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
     * a space and the uri when it is shareable. Without a title, the uri alone is used. A non-empty
     * result is placed in the listening_to text; an empty one stays empty for the caller's fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String shareText = item.title;
            if (shareText != null && shareText.length() > 0) {
                String title = item.artist;
                // The single title variable is reused to test artist, album and year in turn.
                boolean artist = (title != null && title.length() > 0);
                title = item.album;
                boolean album = (title != null && title.length() > 0);
                title = item.year;
                boolean year = (title != null && title.length() > 0);

                // The bracket appears only when at least one of the three fields is present, and
                // the fields are joined with ", " in artist, album, year order.
                if (artist || album || year) {
                    shareText += " (";
                    if (artist) {
                        shareText += item.artist;
                        if (album) {
                            shareText += ", " + item.album;
                        }
                        if (year) {
                            shareText += ", " + item.year;
                        }
                    }
                    else if (album) {
                        shareText += item.album;
                        if (year) {
                            shareText += ", " + item.year;
                        }
                    }
                    else if (year) {
                        shareText += item.year;
                    }
                    shareText += ")";
                }

                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }

                trackTitle = shareText;
            }
            else {
                shareText = item.uri;
                // Without a title the uri alone is used, as long as it is non-empty.
                if (shareText != null && shareText.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Background pass that lines up the cache service's per-track records with the files on disk
     * and with the audio service. Saved flags are cleared when the file is gone or caching is not
     * allowed, DOWNLOADED files become saved or are reset to NONE, and QUEUED downloads restart
     * when allowed. The track the service holds takes its playback state. It returns whether any
     * record changed, so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio181774 activity;

        @Override
        protected final Object doInBackground(Object ... params) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // When networkOk is false, saved files are not trusted, so every saved flag met in
                // the pass is cleared.
                boolean networkOk = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another playlist, so no
                    // track counts as the service's.
                    AudioItem serviceItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    // Checks isCancelled at every step, so onStop's cancel ends the pass early.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;
                        boolean isTrackService = item.isSameAs(serviceItem);

                        if (activity.audioCacheService.isCached(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.saved) {
                                // Saved file has gone missing, so clear the saved flag
                                if (!(networkOk && activity.cachedFileExists(cacheItem.path))) {
                                    activity.audioCacheService.setItemSaved(trackUri, false);
                                    dataChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (networkOk && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemSaved(trackUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(trackUri, CacheItem.State.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.State state = cacheItem.state;
                            // Restarting a download needs downloadAllowed and an item that is
                            // downloadable and not a live stream.
                            if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                    && (!matchesService || !isTrackService)) {
                                // Not the track at the service, so it can't be playing
                                activity.audioCacheService.setItemState(trackUri, CacheItem.State.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The track loaded at the service takes the service's playback state
                        if (matchesService && isTrackService) {
                            // A service that is neither playing nor paused leaves this record
                            // unchanged, and the loop moves to the next track.
                            AudioCacheService cacheService;
                            CacheItem.State newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.State.STREAMING;
                                }
                                else {
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.State.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = activity.audioCacheService;
                                newState = CacheItem.State.PAUSED;
                            }
                            cacheService.setItemState(trackUri, newState);
                            dataChanged = true;
                        }
                    }
                }
                else {
                    // Without an audio service, only the saved and downloaded records are
                    // reconciled; playback states are left as they are.
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String trackUri = item.uri;

                        if (activity.audioCacheService.isCached(trackUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.saved) {
                                if (networkOk && activity.cachedFileExists(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemSaved(trackUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (networkOk && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemSaved(trackUri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(trackUri, CacheItem.State.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            // Redraws only when the pass was not cancelled and reported a change.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both take the playlist from the
     * manager's static slot, reset repeat to OFF, apply the stored shuffle, align it with the
     * service and show it. LOADED also saves it back and refreshes the now-playing UI, while
     * EXPANDED stops the refresh indicator. NOT_LOADED starts an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced. A service with no playlist or the same one
                // counts as current; a null service does not.
                boolean serviceIsCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceIsCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio181774_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is saved again at once.
                    savePlaylist();

                    // A service that was on the old playlist is moved to the new object.
                    if (serviceIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Restarts the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the list is built by expanding instead.
                expandPlaylist();
            }
            else if ("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    serviceIsCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio181774_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("com.AlteZo.Radio181774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.AlteZo.Radio181774.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown name. Only ERROR_EXPANDING has an effect here:
                    // it ends the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors the audio service's broadcasts into the UI, and ignores all of them while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // The service isn't playing our playlist, so ignore its messages
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing counts as playing for the buttons, so Pause shows while the track
                    // loads. The blink stops and the time resets.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // The seek bar is looked up only here. A title other than the no_track
                    // placeholder is cleared, since nothing is playing.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");   // clear out title since nothing is playing anymore
                        }
                    }
                    break;

                    // Playing refreshes the title and time, and updateNowPlayingUi schedules the
                    // once-a-second progress polling.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    // Paused shows Play and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Any state change redraws the rows, so each one reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when there is one and always updates the time text from the
                // SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
                else {
                    int value = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. A real title that arrives while the
                // service is stopped and another real title is showing is blanked instead.
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // clear out title since nothing is playing anymore
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

}
