/*
 * Runs a radio screen: a RecyclerView of playlist rows plus play, pause and stop controls, which
 * drive a bound AudioService through command intents while that service reports back through local
 * broadcasts. The playlist is either built directly from resource arrays or, when those arrays are
 * expandable, loaded, expanded and saved by Radio181777_PlaylistManager, whose broadcasts hand the
 * finished list to syncWithService and refreshList. Lifecycle order matters: onCreate builds the
 * views and picks the playlist path, onStart binds the service and registers the receivers,
 * onServiceConnected reconciles the local and service playlists and may start a track, and onStop
 * saves, unbinds and unregisters. Row context menus add track info dialogs, cache downloads,
 * sharing, and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Radio181777 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Lowercasing is applied to a constant literal, so this returns "radio_event" on every call.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.AndromoHelper parentResolver = new AndromoActivity.AndromoHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver.getAppNameResId, and the
     * share actions use it to name the app when no track text is available.
     */
    int stationNameId = -1;

    /**
     * Read again from PodcastPreferences on every onStart. The intents this class sends to the
     * service carry the fixed player type 3 instead of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colors are replaced by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch's accent color.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Written only when onToolbarSwatchReady gets a swatch other than -1; the music controls
     * background is painted with it.
     */
    private int swatchColor;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    private static boolean firstRun = true;

    /**
     * Obtained in onCreate; every receiver in this class registers and unregisters through it, so
     * they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null only while that receiver is registered, between onStart and
     * onStop; the null checks in onStart stop a second registration after a restart.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shared by restoreListPosition and saveListState, which read and write the first visible row
     * index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. Whichever of refreshList or
     * onServiceConnected sees it first plays it (refreshList only when the service is stopped, or
     * paused on another playlist), then resets it to -1 and clears initialLoad.
     */
    private int autoPlayTrack = -1;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configChanging;

    /**
     * The list shown in the RecyclerView. After onServiceConnected it may be the very Playlist
     * object the service holds, so index changes made by the service show up here.
     */
    private Playlist playlist;
    /**
     * bindRequested is set whenever bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set and resets both, so onStart binds exactly once
     * per start.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;

    /**
     * Filled and cleared only by cacheConnection's callbacks; the cache paths in
     * onContextItemSelected fall back to starting AudioCacheService with an intent while it is
     * null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheBinding cacheRequest;

    /**
     * Taken from the binder's service reference on connection and dropped in onDestroy; every path
     * that sends a command checks it for null first.
     */
    private AudioService audioService;

    /**
     * Carry a ringtone, notification or alarm request across the write-settings screen and the
     * storage permission prompt; -1 means nothing pending. They are cleared on a permission
     * result, on a cancel, on a refused settings screen, and right after a request that needed no
     * prompt.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * True only on a fresh launch that did not come from a notification. It makes track 0 start
     * once, in refreshList or onServiceConnected, and only while the service is stopped or paused
     * on another playlist.
     */
    private boolean initialLoad;

    /**
     * Looked up lazily by setTrackTitleText. onStop and playTrack null it, and updateNowPlaying
     * only copies the service's now-playing text into the title while it is null.
     */
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitleText, kept even when the view is missing. It is saved in the
     * instance state, and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    // Images and buttons
    private ImageButton playButton;
    /**
     * Button fields are looked up lazily both in onCreate and in updatePlayPauseButtons, so a
     * control missing from the inflated layout leaves its field null instead of failing.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;
    /**
     * Never looked up in onCreate; resetProgress looks it up and onStop nulls it, and the progress
     * code falls back to the time text alone while it is null.
     */
    private SeekBar seekBar;

    // Blinker
    private boolean blinkVisible = false;

    /**
     * Whether the resource track arrays are expandable by the playlist manager. It selects between
     * the manager load, expand and save path and the directly built playlist, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Kept only while refreshPending is true; a refresh animation requested before the menu exists
     * sets startProgressWhenReady, and onCreateOptionsMenu starts the animation once the item is
     * found.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;

    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Supplies the audio_main layout for the base activity's content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * saved state is read before the playlist path is chosen (it decides the load age), and the
     * RecyclerView is set up before refreshList can attach an adapter to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181777_activity_title);

        // Create Music Controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to View.NO_ID, the inflated layout keeps its own id rather than
        // taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if the layout provides it; missing views leave the field null
        // and are retried in updatePlayPauseButtons.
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

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on adapter contents, so item changes skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolves the app name resource when the field still holds its -1 default.
        if (stationNameId == -1) {
            stationNameId = ThemeResolver.getAppNameResId(this);
        }

        boolean reloadTrackInfo;
        // Every key read here must match the one written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a missing string key reads back as null and a missing scroll
        // offset as 0.
        if (savedInstanceState != null) {
            reloadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = reloadTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info request was still running when the state was
            // saved, so it counts like an open dialog when choosing the load age below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                reloadTrackInfo = true;  // force reload
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring through setTrackTitleText puts the text on screen and sets statusText
            // again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // These flags come back before the playlist branch below, which may overwrite
            // refreshPending and playlistExpandable on the non-restored path.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            reloadTrackInfo = false;
        }
        // A null intent leaves autoPlayTrack at -1 and counts as not launched from a notification.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // If we're being restored from a previous state, then we don't need to do anything.
        // Otherwise, force list to be initially refreshed and switched to the first item.
        // When linked from a notification, let service set initial position.
        initialLoad = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding for this screen, its broadcast will
        // deliver the playlist, so only the flags and the refresh spinner are set up here;
        // otherwise the playlist is requested or built now.
        if (!Radio181777_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Have resources changed since we created a saved list?
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio181777_track_types, R.array.Radio181777_track_files);
            // Expandable lists always show the refresh item. With the track info dialog showing or
            // being reloaded, a maximum age of 0 is passed; otherwise the age is 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day.
            if (playlistExpandable)
            {
                // Always force refresh to get latest resources
                refreshPending = true;
                // Use cached version unless dialog is showing
                if ((showingTrackInfo) || (reloadTrackInfo)) {
                    loadPlaylist(0L);
                } else {
                    // Set manually refreshed songs to expire after one day.
                    loadPlaylist(86400000L);
                }
            }
            else
            {
                // Manually create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key, source, repeat mode and owner as expandPlaylist uses, so both paths
                // build a playlist with the same identity settings.
                expander.key = "Radio181777/radio_playlist_41";
                expander = expander.withResources(this, R.array.Radio181777_track_files, R.array.Radio181777_track_titles,
                        R.array.Radio181777_track_descriptions, R.array.Radio181777_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored PLAYLIST_MODE preference when present; repeat
                // always starts OFF here.
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // The built list is shown at once; refreshList also runs the autoplay rules, which
                // only act if the service is already bound.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
           // On recreation the restored flags are kept; only a fresh start derives them from the
           // resources.
           if (savedInstanceState == null)
           {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio181777_track_types, R.array.Radio181777_track_files);
                refreshPending = playlistExpandable;
           }
            // The spinner is stopped again by PLAYLIST_EXPANDED or by an ERROR broadcast with
            // status ERROR_EXPANDING.
            if (Radio181777_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // A null default display leaves lastRotation at -1.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 tells applyToolbarColor to take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * The reachability check uses the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Analytics identifies this screen by the fixed type "Radio" and the localized activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181777_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each start binds the audio service if no bind is outstanding, registers the three receivers,
     * then refreshes the now-playing display.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection has not yet arrived; both
        // flags are reset in onStop.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 3; with BIND_AUTO_CREATE
            // the service is created if it is not running.
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // All five audio actions arrive at AudioServiceReceiver, which ignores them unless the
        // service is playing this activity's playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone result broadcasts reach SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Manager broadcasts for load, not-loaded, save, expand and error reach
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181777.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound and holds this playlist, so on a first start the
        // display is really refreshed in onServiceConnected.
        updateNowPlaying();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Pausing stores the list position and the playlist's player state and current track in the
     * activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;

    }

    /**
     * Marks the restart as a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Deferred ad loads fill the same contentAdLayout container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission; they map to ringtone types 1, 2
     * and 4, so an alarm request (code 3) becomes type 4. A cancelled prompt gives empty arrays
     * and nothing starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Written keys must stay in step with the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a track info request is in flight, so onCreate can force the dialog
        // data to reload.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its scroll view
        // exists; otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * All restoring is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Coming back from the stopped state re-fetches an expandable playlist: EXPANDED status
     * triggers a new expansion, SAVED a load with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            // The status is read from the manager for this screen at the moment of restart.
            PlaylistStatus status = Radio181777_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // If expanded, try reload
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // If saved, try reload, allow 1 day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stopping saves an expandable playlist, cancels the cache sync, unbinds the audio service,
     * unregisters all receivers, and drops view references so the setters look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save request is sent while the manager is already saving or expanding.
        if ((playlistExpandable) && (!Radio181777_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // Unbinding also clears bindRequested so the next onStart binds again. A bind still pending
        // is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // The blinker restarts in onServiceConnected when the player is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        // Forces the time view visible so it is not left hidden halfway through a blink.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling these makes setTrackTitleText and resetProgress look the views up again, and
        // lets updateNowPlaying refill the title from the service.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh item if present and clears any deferred animation request.
        stopRefreshAnimation();
    }


    /**
     * Any running track info fetch is cancelled; unbinding already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the accent color is always passed
     * on.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    /**
     * Takes the toolbar theme's text color when accentColor is -1 (keeping the previous color if
     * the theme attribute is missing), otherwise the given color. It then derives the secondary
     * color from the theme and tints the play, pause and stop icons and the title and time text
     * with the main color.
     */
    private void applyToolbarColor(int accentColor) {

        // -1 means: derive the color from the toolbar theme
        if (accentColor == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, resId);
                this.toolbarColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            this.toolbarColor = accentColor;
        }
        // Without a toolbar theme attribute the accent stays equal to the main color.
        this.toolbarAccentColor = this.toolbarColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, resId);
            this.toolbarAccentColor = ThemeUtils.getSecondaryColor(themeContext, this.toolbarColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the toolbar
            // color.
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings; every result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returning from the system "modify system settings" screen
            case 50: {
                // With the permission granted and both pending values set, the request moves on to
                // the storage permission check; if it is still refused, the pending request is
                // dropped.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play, pause and stop need a bound service. Previous and next go to the service only when it
     * holds this playlist; otherwise they just move the local cursor and redraw the list. Shuffle
     * and repeat toggle stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {

                    // The service is given this playlist before the PLAY intent, so it plays this
                    // list at its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);

                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, previous only moves the local current
                // index; no audio starts.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);

                }
                else
                {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }  else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                }
                else
                {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles SEQUENTIAL to SHUFFLE; any other value, including a null mode, becomes
                // SEQUENTIAL. The new mode is persisted and announced by a toast.
                Playlist.ShuffleMode order = getPlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistOrder(order, message);
                }

                else
                {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistOrder(order, message);
                }

            }  else if (id == R.id.indicator_repeat) {

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or null mode counts
                // as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Both buttons share one listener, so callers tell them apart by `which` (BUTTON_POSITIVE or
     * anything else); the cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index r, which
     * onContextItemSelected decodes. An invalid index yields an empty menu; a null item gets the
     * generic title and no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int r)
    {
        if ((playlist != null) && (playlist.isValidIndex(r)))
        {
            AudioItem item = playlist.getItem(r);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, r, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when the device reports a phone radio.
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, r, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, r, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, r, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, r, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Clears the in-flight request, then on the main thread closes the progress dialog, fills the
     * track info fields and opens dialog 2. A null or empty status gives just the item title and
     * no stream section; otherwise the title gets two line breaks and the song title, followed by
     * online state, listeners, peak, maximum and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        // Posting keeps the dialog work on the handler's thread even when a task callback calls in
        // from elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String info;
                    if ((status == null) || (status == ShoutcastStatus.empty())) {
                        trackInfoTitle = item.title;
                        info = "";
                    } else {
                        String divider = System.getProperty("line.separator");
                        // An empty song title leaves just the item's own title.
                        trackInfoTitle = (status.getSongTitle().length() > 0)
                                ? item.title + divider + divider + status.getSongTitle()
                                : item.title;

                        // A nonzero streamStatus selects the online text, zero the offline text.
                        info = getString(
                                (status.streamStatus != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        info += divider;

                        info += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        info += divider;

                        info += getString(R.string.metadata_peak_listeners, status.peakListeners);
                        info += divider;

                        info += getString(R.string.metadata_max_listeners, status.maxListeners);
                        info += divider;

                        info += getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    trackInfoShoutcast = info;

                    // Stream entries have no tags, so artist, album and year are blank and their
                    // sections are hidden; the scroll resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu; -1 falls through to the base
     * class. Every handled group returns true even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int r = item.getItemId();
        if (r != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Track info
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(r);
                        if (playlistItem != null) {
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for trackInfoItem.
                            trackInfoItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Ringtone
                case 1:
                {
                    if (ringtoneEnabled) {
                        // If settings may already be written the storage permission check follows;
                        // otherwise the request is parked and the user is sent to the system
                        // settings screen.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, r);
                        } else {
                            requestWriteSettings(1, r);
                        }
                    }
                    return true;
                }
                // Notification sound
                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, r);
                        } else {
                            requestWriteSettings(2, r);
                        }
                    }
                    return true;
                }
                // Alarm sound
                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, r);
                        } else {
                            requestWriteSettings(3, r);
                        }
                    }
                    return true;
                }
                // Share
                case 4:
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(r);
                            if (playlistItem != null) {

                                // Uses the listening_to wording from getNowPlayingText, falling
                                // back to the app name when the item yields no text.
                                String title = getNowPlayingText(playlistItem);
                                title = (title.length() > 0) ? title :
                                        getString(R.string.listening_to, ThemeResolver.getAppName(this, stationNameId));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Play
                case 14:
                // Groups 14 and 15 both start playback of the row.
                case 15:
                {
                    playTrack(r);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                // Download
                case 12:
                {
                    // Only downloadable items that are not live streams are fetched; a bound cache
                    // service downloads directly, otherwise AudioCacheService is started with the
                    // DOWNLOAD action and autoplay off.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(r);
                        if ((playlistItem != null) && (playlistItem.isDownloadable()) &&
                                (!playlistItem.type.isLiveStream())) {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(playlistItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }

                        }
                    }
                    return true;
                }
                // Cancel download
                case 13:
                {
                    if (playlist != null)
                    {
                        if (cacheService != null) {
                            AudioItem playlistItem = playlist.getItem(r);
                            if (playlistItem != null)
                            {
                                cacheService.cancelDownload(playlistItem.uri);
                            }
                        }

                    }
                    return true;
                }
                // Delete cached file
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(r);
                        if (playlistItem != null)
                        {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(playlistItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI", playlistItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Download and play
                case 11:
                {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(r);
                        if ((playlistItem != null) && (playlistItem.isDownloadable()) &&
                                (!playlistItem.type.isLiveStream())) {
                            // Autoplay when done
                            int requestCode = IdGenerator.next();
                            // The PLAY intent carries the row index, player type 3, the playlist
                            // id, the manager's action prefix and, when non-empty, the item title,
                            // so the service can start this track once the download finishes.
                            Playlist managedPlaylist = playlist;
                            String path = playlistItem.title;

                            Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", r);
                            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                            if (managedPlaylist != null) {
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", managedPlaylist.id);
                            }
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio181777_PlaylistManager.getActionPrefix());
                            if ((path != null) && (!path.isEmpty())) {
                                playIntent.putExtra("com.AlteZo.extra.TITLE", path);
                            }

                            // A nested PendingIntent lets the service reload the playlist from the
                            // saved JSON file before playing.
                            Intent loadIntent = Radio181777_PlaylistManager.createLoadIntent(this, "Radio181777_playlist.json");
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // extras are not part of PendingIntent matching, so distinct codes
                            // stop earlier ones with the same action from being reused.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start service so that it will kick off download when connected to audio cache
                                    Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", playlistItem.uri);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Pause
                case 16:
                {
                    // Pause and stop act only when the service holds this playlist and r is its
                    // current index; autoplay is switched off first.
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(r))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;
                }
                // Stop
                case 17:
                {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(r))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    return true;
                }
                // Reset playback position
                case 18:
                {
                    // For the service's current track of this playlist the player rewinds and the
                    // stored progress is zeroed; for any other row only the cache progress is
                    // zeroed, which needs a bound cache service. The list is redrawn only if one
                    // of these ran.
                    if ((audioService != null) && (playlist != null)) {
                        boolean handled = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(r))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(r), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(r), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The final result is this method's answer OR the base class's; items that leave result
        // false, such as the shuffle items, also reach the base class.
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The list position is saved before expansion replaces the adapter's data.
            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Without a playlist the repeat items leave result false and defer to the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            // With an active service the text is listening_to plus the now-playing title (skipped
            // when empty or no_track), followed by a space and the URI if the current item is
            // remote; e.g. title "Song", remote URI "u" gives the formatted title, a space and
            // "u". Otherwise the local current item is used, and empty text falls back to the app
            // name.
            case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = (text.length() == 0)
                        ? getString(R.string.listening_to, ThemeResolver.getAppName(this, stationNameId)) : text;
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            }
            default:
            {
                result = false;
                break;
            }
        }

        // return handled
        return (result || super.onOptionsItemSelected(item));
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply repeat OFF and the
     * stored shuffle, sync it with the service and redraw the list; LOADED also saves it back and
     * refreshes the now-playing display. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the previous local one; it is true when the service has no playlist or
                // shares that identity.
                boolean playFirst = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist managedPlaylist = Radio181777_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncWithService moves the new list's current index onto the track the
                    // service is playing and hands the list to the service.
                    syncWithService(playlist);
                    refreshList();
                    // Saving publishes the adopted list as the manager's current playlist and
                    // writes it to the JSON file.
                    savePlaylist();

                    if (playFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlaying();
                    // A paused player on this playlist restarts the time blinker, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                    isDownloadingEnabled();
                }
            } else if ("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Missing or expired. Must renew.
                expandPlaylist();
            }
            else if ("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without saving or refreshing the now-playing display;
                // the spinner stops whether or not a playlist was delivered.
                boolean playFirst = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist managedPlaylist = Radio181777_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();

                    if (playFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isDownloadingEnabled();
                }
                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDownloadingEnabled();
        }
    }

    Handler handler0;

    /**
     * The running fetch behind progress dialog 3; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose status page failed, saved under "LastBad7Html". It is volatile
     * so a write from whichever thread runs the task callback is seen by later reads.
     */
    volatile String lastBadHtml;


    /**
     * A null URI, or one equal to the last failure, returns false; e.g. after a failure on "u",
     * "u" gives false and any other URI true.
     */
    private boolean hasNewHtml(String uriString) {
        return ((uriString != null) && (!uriString.equals(lastBadHtml)));
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. State
     * changes update the title, buttons, time and blinking and then redraw the rows; position,
     * now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position only updates the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    hasTimeDisplay();
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleDisplay();
                // Empty or missing text becomes the no_track string.
                String nowPlaying = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, a new title replaces a real status with an empty string; e.g.
                    // statusText "Song A" and incoming "Song B" give "".
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
                    {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * False while the service is unbound or no local playlist exists; otherwise the two playlists
     * must share the same identity.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * On connection the service reference is taken from the binder, the display refreshed and the
     * blinker restarted if paused. The two playlists are then reconciled, and finally a pending
     * autoplay or first-load play may start.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            hasTimeDisplay();
            updateNowPlaying();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }


            // A non-empty service playlist with the same identity replaces the local object, so
            // both share one instance and its position; an empty or missing service playlist
            // receives the local one instead. A non-empty playlist of another identity is left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                        if (playlist.isSameAs(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isDownloadingEnabled());
                            isDownloadingEnabled();

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isDownloadingEnabled());
                    }
                    isDownloadingEnabled();

                    // A pending autoplay track wins over the first-load rule and clears
                    // initialLoad so track 0 is not started afterwards.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        initialLoad = false;
                    }
                    // If user didn't trigger pending track and initial load, play first song
                    else if (initialLoad) {
                        // Auto-play never interrupts playback, as in refreshList.
                        if ((audioService.isStopped()) ||
                                ((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }

        }

        // Only the bound flag is cleared; the audioService reference stays, so playTrack rebinds
        // when it finds the service unbound.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * On connection the cache service switches to the shared cache file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio181777_cache.dat");
            isDownloadingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
            isDownloadingEnabled();
        }
    };

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * where views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick sets the time view from blinkVisible and then flips the flag, so consecutive ticks
     * alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Copies the service's position to the seek bar and time text, then reposts itself one second
     * later while the service is still playing; a position of -1 shows 0:00. updateNowPlaying
     * posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        // Passing -1 to the seek bar is clamped by ProgressBar to its minimum.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    hasTimeDisplay();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * stopBlinking only acts when the time view exists and leaves it visible.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Looks the view up on first use; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded first, so the text is saved with the instance state even when the
     * view is absent.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; e.g. playing
     * on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Acts only when the service holds this playlist. An active service sets the time from its
     * position and starts the progress loop when playing; the title is copied only when the title
     * view has not been looked up.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && (isPlayingThisPlaylist())) {
            boolean hasTrack = audioService.isActive();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {

                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Moves newPlaylist's current index onto the track the service is playing, copies the
     * service's player state, and hands the list to the service. A service without a playlist just
     * receives it.
     */
    private void syncWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service list equals the previous local playlist no index matching is
                // done; the state is still copied and the list handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list of another identity returns here, leaving the service's
                    // playlist untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the item the
                    // service is playing; otherwise the item is searched in newPlaylist, then by
                    // URI. E.g. the playing URI at index 2 in the new list gives index 2; no match
                    // leaves -1 and the index unchanged.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is resolved through the service's
     * file location.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Sets the local index, then takes the item from the adapter rather than the playlist; no
     * adapter or no item ends here. With a service, autoplay is turned off and a PLAY intent for
     * index r is sent.
     */
    private void playTrack(final int r)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(r);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(r) : null;

        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", r);

            startService(intent);

            // Nulling the title view lets updateNowPlaying copy the new track's text from the
            // service.
            trackTitleView = null;

            // After onServiceDisconnected the reference may remain while unbound, so the play
            // intent is reused to bind again.
            if (serviceBound) {
                updateNowPlaying();
            } else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Below Android M (API 23) settings writes need no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Parks the request, then asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, handled in onActivityResult, while Cancel or dismissing
     * the dialog drops the request.
     */
    private void requestWriteSettings(final int type, final int r) {
        pendingRingtoneType = type;
        pendingTrackIndex = r;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                // Cancel
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }

                }
        );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {

        // The pending pair is set first so the permission result can resume the request. Without
        // the storage permission a rationale dialog or direct request follows, answered in
        // onRequestPermissionsResult; with it, the sound is set at once.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is pendingRingtoneType, which equals
                                        // requestCode as set above.
                                        ActivityCompat.requestPermissions(Radio181777.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        // Cancel
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission already granted
            switch (requestCode) {
                case 1: {
                    startSetRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    // Alarm requests arrive as code 3 but the ringtone service type is 4.
                    startSetRingtone(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void startSetRingtone(int r, int type) {
        // Requires mounted external storage, a playlist and a valid index. Live streams are
        // refused, and the ringtone type (1) also needs telephony; otherwise SetRingtoneService is
        // started with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(r) ? playlist.getItem(r) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == 1)){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent commandIntent = new Intent(this, SetRingtoneService.class);
                        commandIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        commandIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        commandIntent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(commandIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps 1, 2 and 4 to their names; every caller in this class passes one of these, and any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int typeId;
        switch (type) {
            case 1: {
                typeId = R.string.ringtone;
                break;
            }

            case 2: {
                typeId = R.string.notification_sound;
                break;
            }

            case 4: {
                typeId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeId);
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Menu not ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one, then restores the scroll position. With a playlist
     * and a bound service it may start a track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181777));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // A pending autoplay track or the first load plays only if the service is stopped, or
        // paused on another playlist; e.g. paused on this same playlist, nothing restarts. Both
        // triggers are cleared here.
        if ((playlist != null) && (audioService != null)) {
            Playlist audioPlaylist;
            if (autoPlayTrack >= 0) {
                audioPlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSameAs(audioPlaylist);

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                initialLoad = false;
            }
            // If initial state, loaded versus restored, and player is ready or in the process of loading/preparing its state.
            else if (initialLoad) {
                initialLoad = false;
                audioPlaylist = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSameAs(audioPlaylist);

                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
        }
    }

    /**
     * The manager's current playlist is replaced by a freshly built shell with the same key before
     * the EXPAND request is sent. The request names the resource arrays and the JSON file and asks
     * for a save afterwards; the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.AlteZo.Radio181777.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio181777_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181777/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio181777_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181777_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181777_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181777_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181777_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181777_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private String getNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
        // space and the URI follow when the item is playable, and the whole is placed inside the
        // listening_to string. With an empty title only the URI is used. A null item, or one
        // with neither title nor URI, yields an empty string.
        String value = "";
        if (item != null) {
            String title = (item.title != null) ? item.title : "";
            if (title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    title = ((title.length() > 0) ? title + " " : title) + item.uri;
                }

                value = title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                value = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to string; otherwise an empty string is
        // returned.
        return (value.length() > 0) ? getString(R.string.listening_to, value) : "";

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fixed answers for this screen: no seek bar, a time display, a title display and no
     * downloading.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTitleDisplay() {
        return true;
    }

    private static boolean isDownloadingEnabled() {
        return false;
    }

    /**
     * Playlists delivered by the manager get this repeat mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }


    /**
     * These switches gate the context menu entries and the share toolbar item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
     * them on each show. Id 3 is the progress dialog, id 2 the track info view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Progress while track info is loading
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Radio181777.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Track info
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is not reopened after recreation.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for id 2 it fills the view from the trackInfo fields, for id 3 it
     * starts fetching details for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // A dialog restored after being closed is left unfilled.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                String text;
                View view;

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                {
                    if (title != null) {
                        // An empty title shows the track_has_no_title text.
                        text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(text);
                    }
                    view = trackInfoView.findViewById((R.id.artist_heading));
                    View label = trackInfoView.findViewById(R.id.artist_line);

                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream status, description) is hidden
                    // with its heading and line when its text is null or empty.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {

                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }

                    view = trackInfoView.findViewById((R.id.album_heading));
                    label = trackInfoView.findViewById(R.id.album_line);

                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById((R.id.year_heading));
                    label = trackInfoView.findViewById(R.id.year_line);

                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById((R.id.shoutcast_heading));
                    label = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    view = trackInfoView.findViewById((R.id.description_heading));
                    label = trackInfoView.findViewById(R.id.description_line);

                    TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);

                            // Posting runs the scroll after layout, restoring the offset saved in
                            // onSaveInstanceState or 0 from a fresh fetch; it only runs when a
                            // description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch their status unless the URI is known to fail, which shows the
            // entry with an empty status at once. Other items read tags from an asset or over
            // HTTP. With no item the progress dialog is just removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Remember the stream so its status page isn't requested again
                                lastBadHtml = item.uri;
                                // onLoaded follows with the empty status and shows the entry.
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // status page known to be unavailable
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    // Not a stream
                    trackInfoItem = item;

                    // A null result goes through onError, which shows only the item's title and
                    // description.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // No tags, or none could be read: shown as an error.
                            if (info == null) {
                                onError();
                                return;
                            }
                            // Tag values are copied before posting so the runnable uses this
                            // result's fields.
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        // An empty tag title falls back to the playlist item's
                                        // title.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onError() {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // A non-empty playlist folder prefixes the asset path; e.g. folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets read tags from their URI over
                        // HTTP.
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The track info fields are filled by showTrackInfo or the tag callback, read by
     * onPrepareDialog for id 2, saved in onSaveInstanceState and restored in onCreate.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    AudioItem trackInfoItem;


    /**
     * Inflates the options menu, pins share as an always-visible action with an icon when enabled,
     * and keeps the refresh item only while refreshPending, starting a deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflator = getMenuInflater();

        inflator.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Get menu items that we may change dynamically
        if (refreshPending) {
            // A spinner requested before the menu existed starts now that the item is known.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Removing the item and nulling the field makes refresh animations only record their
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Call super and return result
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    /**
     * One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE values shared by these
     * settings methods.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name wins; otherwise the local playlist's mode is used (which may be
     * null), then the service's, then SEQUENTIAL. valueOf throws on a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local and the service playlist, stores its name synchronously with
     * commit, and shows the message when non-empty.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceListItem = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceListItem != null) {
            serviceListItem.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, stores its name under REPEAT_MODE with
     * commit, and shows the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text rather than queueing several
     * toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * Reads "listIndex" from this activity's own preferences, default 0, and scrolls that row into
     * view.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {

                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is, plus the playlist's player state
     * name and current index, in this activity's preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // No completely visible item
            index = index != -1 ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * The manager's current playlist is set before the SAVE request, which writes it to the JSON
     * file.
     */
    private void savePlaylist()
    {
            // Save playlist
            Intent intent = new Intent("com.AlteZo.Radio181777.PlaylistManager.action.SAVE",
                    null, this,
                    Radio181777_PlaylistManager.class);

            intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181777_playlist.json");

            Radio181777_PlaylistManager.setCurrentPlaylist(playlist);

            startService(intent);

    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers a fresh
     * expansion.
     */
    private void loadPlaylist(long expirationMilliSecs) {
        Intent intent = new Intent("com.AlteZo.Radio181777.PlaylistManager.action.LOAD",
                null, this,
                Radio181777_PlaylistManager.class);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181777_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);

        startService(intent);
    }

    private Toast toast = null;

    // Checks cached files against the playlist and updates their cache states
    final class CacheSyncTask extends AsyncTask {
        Radio181777 activity;

        /**
         * Walks the playlist, stopping early when cancelled, and reconciles each cached entry's
         * saved flag and state with storage, network and the player. A saved entry whose file is
         * gone, or without storage, becomes unsaved; an unsaved DOWNLOADED entry becomes saved if
         * its file exists, else NONE. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isCacheAllowed();
                boolean networkReady = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // AudioItem.empty() stands for no current item when the service is on another
                    // playlist.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(storageReady && activity.cacheFileExists(cacheItem.path))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // With network allowed, a QUEUED entry starts downloading if it is
                                // downloadable and not live; PLAYING or STREAMING entries that are
                                // not the current track become STOPPED.
                                if (networkReady && state == CacheItem.State.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist takes STREAMING, PLAYING or
                            // PAUSED from the service; when it is neither playing nor paused its
                            // state is left as is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file-presence checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cacheFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
