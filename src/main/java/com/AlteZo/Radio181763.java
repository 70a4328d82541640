/*
 * Drives a radio screen: it lists a playlist of stations in a RecyclerView, sends play, pause,
 * stop and skip requests to a bound AudioService as intents, and keeps the buttons, title and
 * elapsed time in step with the service's local broadcasts. The playlist is either built at once
 * from resource arrays or, when those arrays are expandable, obtained from a playlist manager
 * service that loads, expands and saves a JSON file and reports back through
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both, so service-driven updates only arrive between those two calls. A launch or autoplay
 * request is consumed once, by refreshList or by the service connection, whichever first has both
 * a playlist and a service. Track details are fetched by background tasks behind a progress dialog
 * and then shown in an info dialog whose contents live in fields that survive recreation through
 * the saved-state bundle.
 */
package com.AlteZo;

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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for its own control buttons and as AudioListAdapter's row click and
 * context menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio181763 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    // ==============================
    // Constants
    // ==============================

    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: showing DIALOG_PROGRESS starts the detail lookup in
     * onPrepareDialog, and the lookup's result removes it and shows DIALOG_TRACK_INFO.
     */
    private final static int DIALOG_PROGRESS   = 3;

    /**
     * Actions sent to Radio181763_PlaylistManager; the save, load and expand intents built below
     * each carry PLAYLIST_FILENAME, so all three refer to the same file.
     */
    private final static String ACTION_SAVE_PLAYLIST =
            "com.AlteZo.Radio181763.PlaylistManager.action.SAVE";
    private final static String ACTION_LOAD_PLAYLIST =
            "com.AlteZo.Radio181763.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND_PLAYLIST =
            "com.AlteZo.Radio181763.PlaylistManager.action.EXPAND";

    private final static String PLAYLIST_FILENAME = "Radio181763_playlist.json";

    /**
     * Maximum age for a saved playlist: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day; the product
     * is computed in int arithmetic and fits well below Integer.MAX_VALUE before being widened to
     * long.
     */
    private final static long   ONE_DAY_MILLIS    = 1000 * 60 * 60 * 24;

    // ==============================
    // Members
    // ==============================

    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * Set from the binder in audioConnection and dropped in onDestroy; because binding completes
     * asynchronously after onStart, nearly every path that uses it checks it for null first.
     */
    private AudioService      audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested marks a bind already in
     * flight, so onStart does not bind twice and onStop still unbinds when the connection has not
     * arrived yet.
     */
    private boolean           serviceBound = false;
    private boolean           bindRequested = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean           retainingInstance;
    /**
     * True only for a fresh launch that did not come from the playing notification; refreshList or
     * onServiceConnected consumes it once to start track 0.
     */
    private boolean           startPlayback;
    private boolean           cacheBound;
    /**
     * Remembers that the refresh spinner was requested while the menu item did not exist yet;
     * onCreateOptionsMenu replays showRefreshItem when it is set, and it is saved across
     * recreation.
     */
    private boolean           progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from the bundle.
     */
    private boolean           needRefreshAction;
    /**
     * True when the resource arrays must be turned into a playlist by the playlist manager rather
     * than directly; it decides loading in onCreate, saving in onStop and re-syncing in onRestart.
     */
    private boolean           playlistExpandable;
    protected RecyclerView    recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem          refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheBinding      cacheBinding;

    /**
     * Pending sound request while a permission prompt or the system settings screen is open: the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the row index; -1 in either means
     * nothing is pending.
     */
    private int     permissionRequestCode = -1;
    private int     permissionItemPosition = -1;
    /**
     * Gates for the context menu entries and for the share action in the toolbar menu; each is
     * checked both when the menu is built and when its item is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Contents of the track info dialog, held in fields rather than in the dialog so
     * onSaveInstanceState can write them and onPrepareDialog can refill a recreated dialog.
     */
    boolean         showingTrackInfo;
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    /**
     * Text reported by the last failing stream lookup; volatile so a write made on another thread
     * is visible to the main thread, and a live stream whose uri equals it is shown without a new
     * query.
     */
    volatile String lastBadHtml;
    /**
     * Item whose details are being fetched: set before showDialog(DIALOG_PROGRESS), read in
     * onPrepareDialog, cleared when the lookup ends, and saved in the bundle while pending.
     */
    AudioItem       pendingTrackItem;
    /**
     * The running lookup, kept so onDestroy and cancelling the progress dialog can stop it.
     */
    TrackInfoTask   trackInfoTask;
    private View    trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState, reapplied by a posted
     * scrollTo, and reset to 0 whenever new details are shown.
     */
    int             trackInfoScrollY;

    /**
     * One toast reused by showToast, so a new status message replaces the text of the previous
     * one.
     */
    private Toast statusToast = null;

    private Playlist       playlist;
    private PlayerType     playerType = PlayerType.STREAM;

    /**
     * View references found lazily by id; onStop clears trackTitleView and seekBar so they are
     * looked up again after the activity restarts.
     */
    private SeekBar     seekBar;
    private TextView    currentTimeView;
    private TextView    trackTitleView;

    /**
     * Visibility to apply on the next blink tick; each tick flips it, so the elapsed time
     * alternates between visible and invisible.
     */
    private boolean     blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler    = new Handler();

    /**
     * Tints for the control icons and texts; applyThemeColor overwrites them from the toolbar
     * theme or from a swatch color.
     */
    private int     primaryColor = -536870913;
    private int     secondaryColor = -536870913;
    private int     toolbarColor;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int     rotation = -1;
    /**
     * Row index from the AutoPlayTrack extra; -1 means no request, and it is set back to -1 as
     * soon as the request is handled.
     */
    private int     autoPlayTrackIndex = -1;
    /**
     * Value from ThemeResolver.getAppNameResId, later passed to ThemeResolver.getAppName to put
     * the app name into share text; -1 until onCreate fills it.
     */
    int             themeColor = -1;

    /**
     * All three receivers go through the in-process LocalBroadcastManager, so they only receive
     * broadcasts sent by this app through the same manager.
     */
    private LocalBroadcastManager                      localBroadcastManager;
    private Radio181763.AudioServiceReceiver           audioReceiver;
    private Radio181763.SetRingtoneReceiver            ringtoneReceiver;
    private Radio181763.CacheRefreshTask               cacheRefreshTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Text last written to the title view; saved in the bundle so it reappears after recreation,
     * and compared with the no-track string when playback stops.
     */
    private String      statusText;

    // ==============================
    // Lifecycle
    // ==============================

    @Override
    public void onCreate(Bundle icicle) {
        // The base class runs first; the views looked up below must already be in the content view
        // it sets up.
        super.onCreate(icicle);

        localBroadcastManager           = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181763_activity_title);

        // Inflates the radio control bar into the stub if the layout has one; the stub is hidden
        // when inflation produced no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which tells ViewStub not to overwrite the id of the inflated root,
            // so the id given in radio_controls stays in place.
            stub.setInflatedId(-1);
            View stubResult = stub.inflate();
            if (stubResult == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is found only if not cached already and then wired to this activity's
        // onClick; a layout lacking a button simply leaves that field null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this code and several later getAdapter calls use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row updates do not change the RecyclerView's own size, which lets it skip relaying out
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getAppNameResId(this);
        }

        // True when the track info dialog is showing or being prepared.
        boolean trackInfoActive = false;

        // Reads back what onSaveInstanceState wrote; every key must match the one used there
        // exactly, for example the pending item travels under "GettingTrackInfo" and the last bad
        // text under "LastBad7Html".
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // A restored pending lookup also counts as active; either one later makes the playlist
            // load request use a max age of 0 instead of one day.
            trackInfoActive = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingTrackItem =
                    (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            // Defaults to 0 when the dialog was not showing at save time, since only then is no
            // offset stored.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // The title is restored only when one was saved; setTrackTitle also writes the value
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag, refresh-item flag and expandable flag are restored so the menu and
            // the load logic below behave as before recreation.
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Check for extras in the intent.
        Intent intent = getIntent();
        // Stays false when there is no intent or no extra, so such a launch counts as a normal
        // start.
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is absent, meaning no specific track should start automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Are we being called from the "playing notification"?
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Automatic start of track 0 is wanted only on a fresh launch: a recreated activity
        // (icicle present) or a launch from the playing notification leaves current playback
        // alone.
        startPlayback = (icicle == null) && !fromNotification;

        // If the manager is not already loading, choose between asking it for the saved playlist
        // and building the playlist here from resources; if it is loading, wait for its broadcast
        // instead.
        if (!Radio181763_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181763_track_types,
                    R.array.Radio181763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog gives ONE_DAY_MILLIS; if the info dialog
                // was showing or a lookup was pending before recreation, 0 is passed instead.
                long delay = !showingTrackInfo && !trackInfoActive ? ONE_DAY_MILLIS : 0;
                requestPlaylistLoad(delay);
            } else {
                // Non-expandable arrays become a playlist right here, with the same key, source
                // and modes expandPlaylist uses, and the list is shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Must match the key set in expandPlaylist, so both construction paths produce
                // playlists that compare as the same one.
                builder.key = "Radio181763/radio_playlist_33";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio181763_track_files,
                        R.array.Radio181763_track_titles, R.array.Radio181763_track_descriptions,
                        R.array.Radio181763_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new activity both playlist and audioService are still null at this point,
                // so getShuffleMode yields SEQUENTIAL.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the playlist to the list; autoplay waits for onServiceConnected because
                // the service cannot be bound yet.
                refreshList();
            }
        } else {
            // While a load runs, only a fresh launch recomputes these flags; a recreated activity
            // keeps the values restored from the bundle.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio181763_track_types, R.array.Radio181763_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; with no menu built yet this only sets
            // progressWhenReady for onCreateOptionsMenu.
            if (Radio181763_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation once; rotation stays -1 if no default display is
        // returned.
        WindowManager wind = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display dis = wind.getDefaultDisplay();
        if (dis != null) {
            rotation = dis.getRotation();
        }

        // -1 asks applyThemeColor to take the tint from the toolbar theme rather than from a
        // swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels the running detail lookup and forgets the pending item, so nothing remains for a
        // later save or callback to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the first fully visible row plus the playlist's player state and current index
        // each time the activity leaves the foreground.
        saveListState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
        // retained across a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance before delegating to the
        // base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is written; a missing key reads back as null in onCreate, which
        // means no lookup to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is taken from the live dialog view only while the dialog shows; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Bind to the service.
        super.onStart();

        // Re-read on every start so a player type changed in preferences while the screen was
        // hidden takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous: audioService stays null until onServiceConnected, and
        // bindRequested keeps a repeated onStart or playTrack from binding a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters and nulls all
        // three, so every start/stop pair registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio181763.AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio181763.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Subscribes to every result the playlist manager reports: loaded, not loaded, saved,
        // expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181763.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio181763.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs buttons and elapsed time with the service; it does nothing until the service is
        // bound, so the connection callback repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Release the service.
        super.onStop();

        // An expandable playlist is handed to the manager for saving whenever the screen stops,
        // unless the manager is already saving.
        if (playlistExpandable && !Radio181763_PlaylistManager.isBusySaving(this)) {
            savePlaylistToFile();
        }

        // Stops a running cache refresh before the service references it reads go away.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // The audio service is unbound whenever a bind was requested or completed.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that never connected, since bindService was called in
            // both cases.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes setTrackTitle and the progress code look them up again
        // after restart, and makes updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears progressWhenReady, so a restarted screen does not show
        // a stale refresh state.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Show/Hide Refresh Item
    private void showRefreshItem() {
        // With the menu item present the spinner expands at once and the flag is cleared;
        // otherwise progressWhenReady is set so onCreateOptionsMenu shows the spinner once the
        // menu exists.
        boolean updateNow = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            updateNow = false;
        }

        progressWhenReady = updateNow;
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is forced into the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; otherwise refreshMenuItem is
        // null, and show/hideRefreshItem then work through progressWhenReady alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request that arrived before this menu existed.
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean          result = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Stop is sent as an intent using the service's own stop action and class; without a
            // bound service nothing happens but the item still counts as handled.
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat items apply only when a playlist exists; without one result stays false and
            // the base class gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            // Shuffle items need no playlist, since setShuffleMode also updates the service
            // playlist and preferences; result stays false, so the base class also sees them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Saves the scroll position, then asks the manager to rebuild the playlist; the
            // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh: {
                result = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text comes from the service when it is active, otherwise from the playlist's
            // current item through buildListeningText; if both give nothing, the app name is used.
            case R.id.share: {
                result = true;
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no-track placeholder counts as no title, so it never ends up in shared
                    // text.
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    // A remote item adds its uri; for example title text T and uri U give "T U",
                    // or just "U" when there was no title.
                    if (trackItem != null
                            && trackItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += ' ';
                        }
                        trackTitle += trackItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackTitle = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, themeColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }
        }

        // Anything not handled above, including the shuffle items, falls through to the base
        // class.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group passed to setSoundWithPermission; groups 1, 2 and 3
        // map to sound types 1, 2 and 4, which getSoundTypeName names ringtone, notification and
        // alarm.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including denial or an empty result
        // array.
        permissionRequestCode = -1;
        permissionItemPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used to open the write-settings screen; resultCode is not read, and
        // canWriteSettings re-checks the actual permission instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && permissionItemPosition != -1) {
                    // Continues the pending request with the storage permission step, which may
                    // prompt again or set the sound directly.
                    setSoundWithPermission(permissionRequestCode, permissionItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background re-syncs an expandable playlist with the manager's last
        // status: an expanded one is expanded again, a saved one is reloaded with a one-day max
        // age.
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable-playlist path.
            AdLoader.refresh();

            PlaylistStatus plStat = Radio181763_PlaylistManager.readStatus(this);
            if (plStat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStat == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLIS);
            }
        }
    }

    // ==============================
    // AndromoActivity overrides
    // ==============================

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181763_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog  dialog;

        switch (id) {
            // The info view is inflated each time this dialog is created and kept in trackInfoView
            // so onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save records the
                                // dialog as closed and onPrepareDialog stops refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                // Indeterminate because the lookup reports no progress, only a final result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog creates and prepares it afresh; with no task running, the
                        // dialog is left as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Refilled from the fields on every show; each optional section (artist, album,
                // year, stream status, description) shows heading, divider and text only when its
                // field is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title falls back to the track_has_no_title string
                        // rather than leaving the line blank.
                        textView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View lineView = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The stored offset is applied through a post, which runs it after the
                            // new text has been laid out and given the scroll view its height.
                            final ScrollView scrollView  =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (viewLine != null) {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Runs on every showDialog(DIALOG_PROGRESS): live streams get a stream status
                // query, other items a track info lookup, and every result path removes the
                // progress dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // If the uri equals lastBadHtml, no query is made and the dialog is shown
                        // with ShoutcastStatus.empty(). A null uri takes the same path.
                        if (differsFromLastBad(item.uri)) {
                            // The existing comment's empty() case and the query's success both
                            // lead to showTrackInfo; only the query path creates a task.
                            pendingTrackItem = item;
                            StreamInfoTask.LoadCallback statusListener = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // A failure only records the returned text, so a later request
                                    // for a uri equal to it skips the query.
                                    lastBadHtml = html;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(statusListener);
                            trackInfoTask = task;
                            // Runs the stream status query for the item's uri off the main thread.
                            task.execute(new String[]{item.uri});
                        } else {
                            // A repeat of a known bad uri shows the info dialog at once;
                            // setShoutcastTrackInfo renders empty() as just the item's title and
                            // description.
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The dialog swap is posted through handler so it runs on the main thread
                        // whichever thread calls the listener; a missing artist, album or year
                        // becomes "" so its section is hidden.
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = trackInfo != null && trackInfo.artist != null
                                                ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null && trackInfo.album != null
                                                ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null && trackInfo.year != null
                                                ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        // Assets are opened locally and read by AssetInfoTask; any other
                        // non-stream item is looked up over HTTP by its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                // A non-empty folder is prefixed to the file: for example, folder
                                // "audio" and uri "a.mp3" give the asset "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                // A null or empty folder leaves the uri as the asset path
                                // unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(trackFile);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are fetched by HttpTrackInfoTask from the item's uri;
                            // its result reaches the same listener as the asset path.
                            HttpTrackInfoTask task = new HttpTrackInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog
                    // removes itself on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Called with a stream's status or with ShoutcastStatus.empty(). The fields are rebuilt and the
     * dialog is swapped on the handler thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Cleared at once rather than in the runnable, so a save happening before the post runs
        // does not record the lookup as still pending.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the fields are set before showDialog so onPrepareDialog fills
                    // the view from the new values, and the scroll reset puts the new text at its
                    // top.
                    removeDialog(DIALOG_PROGRESS);
                    setShoutcastTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcastText;
        // The comparison with empty() is by reference, so only the exact instance it returns counts
        // as "no status".
        if (status != null && status != ShoutcastStatus.empty()) {
            // Example: item "Radio" with song title "Song" gives "Radio", two line separators,
            // then "Song"; an empty song title leaves just "Radio".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle()
                    : item.title;
            // Builds five lines: online or offline (any non-zero streamStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(status.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners),
                            Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Stream items carry no artist, album or year, so those fields are blanked and
        // onPrepareDialog hides their sections.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // ==============================
    // UI helpers
    // ==============================

    private void showToast(String text) {
        // Null or empty messages are ignored; the toast is created lazily on first use.
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void applyThemeColor(int color) {
        // -1 means take the primary tint from the toolbar theme's text color; if the theme
        // attribute resolves to 0, the current primaryColor is kept.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themeResource = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                primaryColor = ThemeUtils.getTextColor(themeResource);
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor defaults to the primary tint and is refined from the toolbar theme when
        // that attribute exists.
        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.getResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeResource = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.getSecondaryColor(themeResource, primaryColor);
        }

        // Play, pause and stop icons plus the title and elapsed time get the primary tint; each is
        // found by id and skipped when the layout lacks it.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // A swatch of -1 leaves the control bar background as it is, but the tint is always
        // reapplied with color, where -1 again means the theme's text color.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(color);
    }

    // ==============================
    // Misc
    // ==============================

    private static boolean isStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED; read-only or absent storage gives
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE gives false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Settings.System.canWrite exists from API 23; on older releases write access is counted
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean savedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // that the file at the path resolved by the cache service exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void expandPlaylist() {
        // Hands the manager a seed playlist through its static setter and the four resource array
        // ids plus the file name in the intent; the result arrives as PLAYLIST_EXPANDED or ERROR
        // in PlaylistManagerReceiver.
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null, getApplicationContext(), Radio181763_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio181763/radio_playlist_33";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The seed goes through a static slot rather than the intent, so it has to be stored
        // before startService.
        Radio181763_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181763_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181763_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181763_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181763_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or defers it until the menu exists.
        showRefreshItem();
    }

    private void refreshList() {
        if (recyclerView != null) {
            AudioListAdapter adapter = null;
            // The adapter is created on first use and afterwards only handed the new playlist.
            if (recyclerView.getAdapter() == null) {
                adapter = new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio181763);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the row saved in preferences each time the list is refreshed.
            restoreListScroll();

            // Handle autoplay of a track.
            if (playlist != null && audioService != null) {
                // Autoplay needs both a playlist and a service; if either is missing, the flags
                // stay set and onServiceConnected handles them later. A track starts only if the
                // service is stopped or paused on another playlist; paused on this same playlist,
                // the paused track is left alone.
                if (autoPlayTrackIndex >= 0) {
                    boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isTheSame)) {
                        playTrack(autoPlayTrackIndex);
                    }

                    // The request is consumed even when nothing was started, so it never fires
                    // twice.
                    autoPlayTrackIndex = -1;
                    startPlayback = false;

                } else if (startPlayback) {
                    boolean isTheSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isTheSame)) {
                        playTrack(0);
                    }

                    startPlayback = false;
                }
            }
        }
    }

    private void restoreListScroll() {
        // Reads the row saveListState stored, defaulting to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, returned when no row is fully shown,
            // becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // Nothing is visible.
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEdit.putString("playerState",
                                playlist.playerState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefEdit.commit();
                }
            }
        }
    }

    // ==============================
    // Audio Control Button Handling
    // ==============================

    @Override
    public void onItemClick(int index) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and sends the playlist's current index,
            // which may be -1 when nothing is selected, or 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there
                // is no playlist or no mode; each step shows a toast.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The selection moves first, so the playlist handed to the service below already
            // points at index.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter; when it yields no item, nothing is sent to the service.
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi rewrite the title
                // from the service.
                trackTitleView = null;
                // If not bound (for example after a disconnect), the play intent doubles as the
                // bind intent; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this activity's playlist; example: the service
        // playing another playlist leaves play visible here.
        boolean isActive = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist: an active service gets the title (if the
        // view cache was cleared) and elapsed time, and a playing one starts the one-second
        // progressUpdater loop.
        if (audioService != null) {
            if (isCurrentPlaylistActive()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the service has no position, shown as 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            // The first tick is scheduled through currentTimeView, which
                            // setCurrentTimeText has just looked up; without that view no loop
                            // starts.
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the saved state still has
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // Visibility is restored because the blink may have stopped on its invisible phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Started on Paused and on connection to a paused service; stopped on Preparing, Stopped
        // and Playing.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reschedules itself every second while the service reports playing, through the seek bar if
     * one was found or else the time view; the first tick after playback stops ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so an unknown position shows an
                        // empty bar with 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the elapsed time by blinkVisible and then flips it, making the time
     * blink while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ==============================
    // Service Connect/Control
    // ==============================

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist restarts the blink the new activity would
            // otherwise lack.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles playlists: if the service holds a non-empty playlist matching ours, the
            // activity adopts that instance so both see one current index; if the service has none
            // or an empty one, it is given ours.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null &&
                        serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, this starts the pending track without checking the service
                // state; track 0 starts only as refreshList allows. Both paths clear the flags, so
                // the automatic start happens only once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; only serviceBound is cleared, which lets playTrack bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the current file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181763_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // ==============================
    // Broadcast Receivers
    // ==============================

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Make sure this is for our current playlist.
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must send a valid
                // state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows pause immediately and resets the bar and time before any
                    // position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }
                // Rows are redrawn after every state change so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // Without a seek bar only the time text is updated; both paths default to 0
                    // when the extra is missing.
                    seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.AlteZo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already shows
                // no-track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.AlteZo.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title; null is ignored.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the loaded playlist replaces the field: false with no service,
                // true when the service has no playlist or one matching the current one.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }

                // Merge existing state from the playlist
                // and update it with what was loaded.
                Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so shuffle carries over from the old playlist
                // (or the service, or SEQUENTIAL), while repeat is reset to OFF.
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio181763_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // Copies the service's current index and player state into the new playlist
                    // and installs it in the service before the list is redrawn.
                    alignPlaylistWithService(playlist);
                    refreshList();
                    // A freshly loaded playlist is written straight back to the file.
                    savePlaylistToFile();

                    // Update the playlist in the AudioService.
                    if (isSamePlaylist) {
                        // isSamePlaylist can only be true when audioService is non-null, so this
                        // call never runs without a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so fall back to expanding one from the
                // resource arrays.
                expandPlaylist();

            } else if ("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }

                // Merge existing state from the playlist
                // and update it with what was loaded.
                Playlist.RepeatMode existingRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio181763_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    // Same merge as for a load, but without saving here, and the spinner is
                    // collapsed afterwards in every case.
                    alignPlaylistWithService(playlist);
                    refreshList();

                    // Update the playlist in the AudioService.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.AlteZo.Radio181763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.AlteZo.Radio181763.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING collapses
                    // the spinner, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        boolean result = false;
        // False whenever either the service or the playlist is missing; otherwise true when the
        // two playlists match by isSameAs.
        if (audioService != null && playlist != null) {
            result =
                playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to the local and the service playlist (possibly one object) and stores
        // its name under PLAYLIST_MODE; mode must be non-null because name() is called on it.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("PLAYLIST_MODE", mode.name());
                prefEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode and the local playlist through its
        // field; the name is stored under REPEAT_MODE, toasting message if given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if (prefEdit != null) {
                prefEdit.putString("REPEAT_MODE", mode.name());
                prefEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
                null, this, Radio181763_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist to save travels through the manager's static slot, so it is stored before
        // startService; a null playlist is stored as is.
        Radio181763_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void alignPlaylistWithService(Playlist newPlaylist) {
        // Skipped when there is no service or no new playlist; if the service has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service playlist differs from ours but matches the new one, the playing
                // item is located: the service's index is kept if its item equals getCurrentItem,
                // else the new playlist is searched by item, then by uri.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Not the same. Give up trying to align.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service plays item B, which sits at index 5 in the new
                    // playlist, so the new playlist's index becomes 5; -1 or an out-of-range index
                    // leaves its own selection.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist and the early
                // return did not fire.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the early return fired; the service is then switched to the new
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager to load PLAYLIST_FILENAME no older than maxAgeMillisecs; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this,
                Radio181763_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences name, so the shuffle and repeat modes stored here are shared with
        // any code opening the same file.
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the row index, which
        // onContextItemSelected reads back; example: row 4 on a phone gives items with id 4 in
        // groups 6, 1, 2, 3 and 4.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry appears only on devices with telephony; the others need
                    // only their flag.
                    if ((hasTelephony())) {
                        menu.add(1, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set when the menu was built; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean trackEvent = false;
        int group = item.getGroupId();
        switch (group) {
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Groups 1 to 3 need WRITE_SETTINGS first; without it the user is asked to open the
            // system settings screen, and onActivityResult resumes the request.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        setWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        setWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        setWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Uses buildListeningText; when it gives only the bare listening_to wrapper (no title
            // and no uri), the app name is used instead.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    int errorId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackTitle = buildListeningText(audioItem);
                            if (trackTitle.length() == 0 || trackTitle.equals(getString(R.string.listening_to, ""))) {
                                trackTitle = getString(R.string.listening_to,
                                        ThemeResolver.getAppName(this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the item and play it once it is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // PendingIntents with equal intents and the same request code are reused,
                        // and extras do not count toward equality, so each download takes its own
                        // code from IdGenerator.next.
                        int uid = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.AlteZo.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio181763_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.AlteZo.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent wraps the manager's load intent for
                        // PLAYLIST_FILENAME and rides along as an extra.
                        Intent loadIntent =
                                Radio181763_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pi =
                                PendingIntent.getService(this, uid, intent, 0);
                        if (pi != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                Intent dlIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                dlIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(dlIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing; applies only to downloadable items that are not live
            // streams.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(index);
                trackEvent = true;
                break;
            }
            case 16: {
                // Pause applies only when this row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Rewinds the service if it plays this row, and resets the row's cached progress
                // to 0 whenever the cache service is bound; the list redraws only if something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file for the row, directly through a bound cache
                        // service or by a DELETE intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group consumes the event, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    /**
     * Reconciles the cache service's per-item records with the playlist on a background thread:
     * saved flags are dropped when their file is gone or caching is not allowed, finished
     * downloads are marked saved or reset, queued items start downloading when allowed, and the
     * playing row's state mirrors the service. The result tells onPostExecute whether to redraw
     * the list.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground uses it without a check.
         */
        Radio181763 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both permissions are read once per run, so rows in one run all see the same
                // values.
                boolean online = NetworkState.isCacheAllowed();
                boolean autoDownloadQueued =
                        NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean amIPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem activeItem = amIPlaying
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int currentPlaylistSize = owner.playlist.size();
                    for (int i = 0; i < currentPlaylistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActive = item.isSameAs(activeItem);

                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(uri);
                                // A saved record stays saved only when caching is allowed and its
                                // file still exists.
                                if (cacheItem.saved) {
                                    if (!(online && owner.savedFileExists(cacheItem.path))) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A finished download becomes saved when its file exists and
                                    // caching is allowed, otherwise it goes back to NONE.
                                    if (online && owner.savedFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                if (autoDownloadQueued
                                        && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        owner.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                        && (!amIPlaying || !isActive)) {
                                    // A PLAYING or STREAMING record on any row other than the
                                    // service's active one is set to STOPPED.
                                    owner.audioCacheService.setItemState(uri,
                                            CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active row takes STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and is left unchanged when the service is in
                            // neither state.
                            if (amIPlaying && isActive) {
                                CacheItem.State playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.State.STREAMING;
                                    } else {
                                        playState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.State.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved/downloaded reconciliation runs; the
                    // continue statements skip rows needing no change, so changed is set only on
                    // an actual update.
                    int currentPlaylistSize = owner.playlist.size();
                    for (int i = 0; i < currentPlaylistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (online && owner.savedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && owner.savedFileExists(cacheItem.path)) {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // Cancelled results are discarded; the list redraws only when some record changed.
            if (!isCancelled() && (Boolean) changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" and remote uri U give "Song (A,
     * 1999) U" inside listening_to; an untitled item falls back to its uri, and with neither the
     * wrapper gets "".
     */
    private String buildListeningText(AudioItem trackItem) {
        String trackTitle = "";
        if (trackItem != null) {
            String title = trackItem.title;
            boolean hasTitle = title != null
                    && title.length() > 0;
            if (hasTitle) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String details = trackItem.year;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDetails = details != null
                        && details.length() > 0;
                trackTitle = title;
                // The parenthesis appears only when at least one of artist, album and year is
                // present, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasDetails) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasDetails) {
                            trackTitle += ", " + details;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += album;
                            if (hasDetails) {
                                trackTitle += ", " + details;
                            }
                        } else {
                            if (hasDetails) {
                                trackTitle += details;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += ' ';
                    }
                    trackTitle += trackItem.uri;
                }
            } else {
                String name = trackItem.uri;
                if (name != null && name.length() > 0) {
                    trackTitle = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private boolean differsFromLastBad(String html) {
        // False for null, so a live item without a uri is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setWriteSettingsPermission(final int type, final int position) {
        // The pending request is recorded before the prompt, so onActivityResult knows what to
        // resume; every answer but OK, including back, clears it.
        permissionRequestCode = type;
        permissionItemPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.AlteZo"));
                                // The code 50 is the one onActivityResult checks for; the package:
                                // uri opens the settings entry of the package com.AlteZo.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                    }
                }
        );
    }

    private void setSoundWithPermission(final int type, final int position) {
        permissionRequestCode = type;
        permissionItemPosition = position;

        // Setting a sound also needs WRITE_EXTERNAL_STORAGE; if it is missing, a rationale dialog
        // appears when the system asks for one, otherwise the request goes out directly, with the
        // menu group as request code.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio181763.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionItemPosition = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: groups 1, 2 and 3 map to sound types 1, 2 and 4, and the pending
            // request is then cleared.
            switch (type) {
                case 1: {
                    setRingtone(position, 1);
                    break;
                }
                case 2: {
                    setRingtone(position, 2);
                    break;
                }
                case 3: {
                    setRingtone(position, 4);
                    break;
                }
            }

            permissionRequestCode = -1;
            permissionItemPosition = -1;
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: storage, playlist, valid item, not a live stream, and telephony for
        // ringtones; each failure shows its own toast.
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony()
                                && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder for asset paths
                            // and the sound type; its outcome comes back as RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by which; back or an outside
        // touch goes to cancelListener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getSoundTypeName(int soundType) {
        int resId;

        // Accepts only the sound types 1, 2 and 4 and throws for anything else, so callers must
        // pass a mapped type rather than a menu group: group 3 would throw.
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(resId);
    }
}
