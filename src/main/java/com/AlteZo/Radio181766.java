/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play, pause and stop buttons, the title label and the time label in step with it.
 * The playlist is built at once from string-array resources, or, when Playlist.isExpandable says
 * so, it is loaded or expanded by Radio181766_PlaylistManager. The manager's local broadcasts then
 * replace the playlist field and hand it to the service. onStart binds the service and registers
 * three receivers, and onStop unbinds, unregisters them and may save the playlist, so live state
 * arrives only between those calls. Track context menu entries set a track as a sound after
 * permission checks, share a text line, manage cached downloads or fetch track info, which is
 * shown through managed dialogs 3 and 2.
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
 * Implements the three listener interfaces itself, so button clicks, row taps and row context
 * menus all come back to this instance. refreshAdapter passes the activity to the AudioListAdapter
 * three times for that reason.
 */
public class Radio181766 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Static, so one helper is shared by every instance. isParentReachable asks it whether this
     * screen can reach its parent, passing the "material" argument.
     */
    private static AndromoActivity.AndromoHelper parentNavChecker = new AndromoActivity.AndromoHelper();

	/**
	 * Inflates audio_main. onCreate dereferences the recycler view from this layout without a null
	 * check, so the layout must contain R.id.recycler.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Takes the title from the same string resource that onCreate puts in the toolbar, so
	 * analytics and the visible title always match.
	 */
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181766_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
        return "Radio";
	}
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Reads the parent class names from the activity_000_classes array resource on every call.
     * Nothing here caches the result.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper, passing this activity and the "material" argument.
     */
    protected boolean isParentReachable() {
        return parentNavChecker.isReachable(this, "material");
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it from the
     * live scroll view, and onPrepareDialog reapplies it. Every fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of dialog 2. setTrackInfo or the tag listener fills
     * them, onPrepareDialog reads them, and onCreate and onSaveInstanceState carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value tells onPrepareDialog for dialog 3 to
     * start a fetch. It is saved as a parcelable, so a recreated activity restarts the fetch
     * instead of losing it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task. It is kept so that cancelling the progress dialog and onDestroy can
     * cancel it. Each result path clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the stream info error callback for errors -3 and -1. isNewMetadata treats a source
     * equal to this value as known bad and skips the network fetch. It is volatile so that a write
     * from the fetch callback is visible to the UI thread. It survives recreation under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the manager must load or expand. It
     * gates saving in onStop and reloading in onRestart. It is saved in the instance state,
     * because onCreate does not recompute it on recreation while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is cleared
     * by whichever of onServiceConnected or refreshAdapter first sees both a playlist and a bound
     * service, so normal auto play happens at most once.
     */
    private boolean autoPlayOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the options menu existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only the expandable-playlist paths in
     * onCreate set it, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. Its OK button and its cancel listener both clear it. onCreate
     * also reads it to choose a max age of 0 instead of a day for loadPlaylist.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A value of -1 means the share fallback resource has not been resolved yet. onCreate fills it
     * once, and both share paths pass it to ThemeResolver.getAppName.
     */
    int defaultTrackIndex = -1;
    /** Holds the context menu item code pending permission approval. */
    private int pendingPermissionCode = -1;
    /** Holds the playlist index pending permission approval. */
    private int pendingTrackPosition = -1;
    /** The player mode in use. See {@link PlayerType} and {@link PodcastPreferences}. */
    private PlayerType playerMode = PlayerType.STREAM;
    /** Reference to the SeekBar in this Activity's view. */
    private SeekBar seekBar;
    /** Text label for the current time position in the current song. */
    private TextView timeCurrentView;
    /** Label for the current track title. */
    private TextView trackTitleView;
    /** Reference to the current Toast message. */
    private Toast toast = null;
    /** Foreground color for the player controls. */
    private int primaryColor = -536870913;
    /** Contrasting color derived from the foreground color. */
    private int secondaryColor = -536870913;
    /** Which sound actions are offered in the track context menu. */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /** Whether to support the share action in the track context menu. */
    private boolean shareAllowed = true;
    /** Whether to support the share action in the options menu. */
    private boolean shareActionEnabled = true;
    /** Whether the time display is shown on the next blink. */
    private boolean timeBlinkState = false;
    /**
     * Created while the activity is being constructed on the main thread, so it is tied to the
     * main looper. Runnables posted from fetch callbacks therefore touch dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /** Display rotation at creation time. */
    private int displayRotation = -1;
    /** The track index to auto play, from the launching intent. */
    private int autoPlayTrackIndex = -1;

    /**
     * Obtained in onCreate. Every receiver is registered through it in onStart and unregistered in
     * onStop, so the service and manager broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set only by audioConnection. onDestroy clears it, but an unbind in onStop leaves the last
     * reference in place, so code that needs a live service also checks serviceBound or
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Keeps onStart from calling bindService a second time before the first connection arrives.
     * onStop unbinds when either this flag or serviceBound is set, then clears both.
     */
    private boolean bindingInProgress = false;
    /**
     * Filled only through cacheConnection. While it is null, the context menu cache actions fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheBinding cacheTask;
    /**
     * Cancelled and cleared in onStop, so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Connection for the AudioService bindings made in onStart and playTrackAt. The service comes
     * from the binder's serviceReference.get(), and the code checks the result for null before
     * using it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // Pulls the current state from the service right away, because broadcasts sent before
            // the binding finished never reached this screen.
            updateNowPlayingUi();
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                // The service may already be paused, so make sure the blinker is correct.
                startBlinking();
            }

            // Reconciliation runs only when both the local playlist and the service exist. If the
            // local playlist is still loading, the PLAYLIST_LOADED handler performs the hand-off
            // later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist, so just give it ours.
                    audioService.setPlaylist(playlist);
                    // Sets playerType to 3, the value that every hand-off to the service in this
                    // class uses.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Service has a playlist. Adopt it if it matches ours.
                    boolean changed = playlist.isSameAs(servicePlaylist);
                    if (changed) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Update the adapter with the service's playlist.
                        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index from the launching intent wins over normal auto play.
                // Both flags are cleared so playback starts at most once, even if refreshAdapter
                // also runs. As there, it plays only if the service is stopped, or paused on
                // another playlist.
                boolean playNow = playlist.isSameAs(audioService.getPlaylist());
                // Worked cases: if the service is stopped, autoPlay is true. If it is paused on
                // this same playlist, playNow is true and autoPlay is false, so the paused track
                // is left alone. If it is paused on another playlist, autoPlay is true. If it is
                // playing, autoPlay is false.
                boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !playNow);
                if (autoPlayTrackIndex >= 0) {
                    if (autoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // Reset the auto play flags if we did a forced auto play.
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (autoPlay) {
                        playTrackAt(0);
                    }
                    // Reset the auto play flag if we did the normal auto play.
                    autoPlayOnStart = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy or
            // the next connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Nothing in this class binds it, so cacheService stays null
     * unless some other code binds with this connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;
            // The current file is set before loadAndMerge brings in this activity's own cache
            // file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio181766_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping cacheTask together with the flag keeps any later code from using a binding
            // that no longer exists.
            cacheTask = null;
        }
    };

    /** Runnable for blinking the time text to signal inactivity (e.g. when paused). */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible, with timeBlinkState
            // holding the next visibility. The null check matters because the label is looked up
            // lazily by setTimeText.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                // Toggle for the next run.
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself through the
     * seek bar if one exists, otherwise through the time label, and stops on its own once
     * isPlaying returns false. A position of -1 means no position yet and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int timeMsec;
                if (seekBar != null) {
                    timeMsec = audioService.getPosition();
                    if (timeMsec != -1) {
                        seekBar.setProgress(timeMsec);
                        setTimeText(TimeFormatter.format(timeMsec));
                    } else {
                        // No position yet.
                        seekBar.setProgress(timeMsec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // We don't have a seekBar for displaying position, so just use the time text view.
                    timeMsec = audioService.getPosition();
                    if (timeMsec != -1) {
                        setTimeText(TimeFormatter.format(timeMsec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the controls, restores the saved dialog and refresh flags, and reads the launch
     * extras. It then builds the playlist or asks the manager for it. When the playlist becomes
     * available, here or later through a broadcast, auto play starts once the service is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio181766_activity_title);
        // The radio_controls layout replaces the music_controls stub. With -1, which is
        // View.NO_ID, the stub does not assign an id, so the inflated root keeps whatever id the
        // layout gives it. onToolbarSwatchReady later looks it up by R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not cached yet. Each one gets this activity as
        // its click listener, and onClick tells them apart by view id.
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
        // Used without a null check here and in several handlers, so the layout must provide the
        // recycler. A fixed size lets the RecyclerView skip relayout of its own bounds when the
        // adapter content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTrackIndex == -1) {
            // defaultTrackIndex is later passed to ThemeResolver.getAppName for the share fallback.
            // The -1 check keeps a value that is already set.
            defaultTrackIndex = ThemeResolver.getAppNameResId(this);
        }
        // True when dialog 2 was showing or a fetch was under way before recreation. Either case
        // makes the loadPlaylist call below pass 0 instead of the one-day age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Every key read here must match the one written in onSaveInstanceState exactly,
            // including the LastBad7Html spelling, or the value silently comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Putting the last title back immediately keeps the label filled until the service
            // connects and sends fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack selects a row to start. The default of -1 means no forced track, and
            // onServiceConnected and refreshAdapter check it before normal auto play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto play happens only on a fresh launch. A recreation, which has saved state, or a
        // launch from the notification leaves current playback alone. For example, opening from
        // the launcher gives true, and a rotation gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is idle, this activity chooses the playlist source itself. While the
        // manager is loading or expanding, it only restores the flags and waits for the manager's
        // broadcast.
        if (!Radio181766_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181766_track_types,
                    R.array.Radio181766_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the refresh item is enabled for this path.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the four string arrays. Its key, source,
                // repeat mode and owner are the same as in expandPlaylistFromResources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio181766/radio_playlist_38";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio181766_track_files,
                        R.array.Radio181766_track_titles,
                        R.array.Radio181766_track_descriptions,
                        R.array.Radio181766_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs the adapter now. If the service is already bound, refreshAdapter also
                // performs auto play; otherwise onServiceConnected does it later.
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes the two flags here. A recreation keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio181766_track_types, R.array.Radio181766_track_files);
            }
            // Shows the refresh progress while an expansion runs. The PLAYLIST_EXPANDED or
            // ERROR_EXPANDING broadcast stops it.
            if (Radio181766_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColor read the toolbar theme's colors, before any swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission now holds and a request was stored, the
     * stored sound code and position continue into applyTrackAsSound. Otherwise the stored request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackPosition != -1) {
                    applyTrackAsSound(pendingPermissionCode, pendingTrackPosition);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * Cancelling the fetch keeps its callbacks from showing dialogs on a destroyed activity. The
     * service binding itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Does not call the superclass, so leaving through the home key triggers nothing from this
     * class.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for five actions. Every broadcast is ignored unless the service is
     * playing this playlist, so playback started from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcast intents from the audio player service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts while another playlist is active.
                return;
            }
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                int playerType = intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant. A missing or
                // unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the title and time and starts the once-a-second polling
                    // through updateNowPlayingUi.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the time label blink until a later Playing, Stopped or
                    // Preparing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped puts the seek bar and the time back at zero, before the title is
                        // cleared below.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the status text shows anything besides the "no track" message,
                        // set it to empty.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button appears during Preparing already, so the user can
                        // interrupt a slow stream start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0. Without a seek bar, only the time
                // label follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Service is transmitting a text string describing what's playing.
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track message. If the service is stopped
                // and the label holds anything other than no_track, the label is blanked instead,
                // which matches the Stopped case.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        // The player is stopped, so clear the title instead.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A null message leaves the
                // current title in place.
                String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcast intents from the {@link SetRingtoneService}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED replace the playlist field with the
     * manager's static loaded playlist, force repeat OFF, keep the shuffle mode, hand the list to
     * the service and redraw. NOT_LOADED falls back to expansion, and an expansion error only
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcast intents from the {@link Radio181766_PlaylistManager}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced. The service takes the new list only if
                // it has none, or if its list matches the one being replaced. For example, if the
                // service is playing another screen's list, the result is false and that playback
                // is untouched.
                boolean playNow = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the field still holds the old playlist, so the user's shuffle choice
                // carries over to the new list. Without an old list, the service's mode or
                // SEQUENTIAL is used.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio181766_PlaylistManager.getLoadedPlaylist();
                // A null result from the manager changes nothing, and the old playlist stays on
                // screen.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Writes the loaded list back through the manager, so the repeat and shuffle
                    // modes set just above are persisted.
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The new playlist may be the one the service is playing, so the controls are
                    // refreshed and a paused state starts the blinker.
                    updateNowPlayingUi();
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved file, the playlist is rebuilt from resources. That
                // call also starts the refresh progress.
                expandPlaylistFromResources();
            } else if ("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the LOADED case, checked against the playlist before
                // replacement.
                boolean playNow = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio181766_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Unlike LOADED, there is no savePlaylist call here, because
                    // expandPlaylistFromResources already asked the manager to save after
                    // expanding.
                    refreshAdapter();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped whether or not a playlist came back, so a null result still ends the
                // progress animation.
                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181766.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, which is to stop the refresh progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcast intents from the {@link AudioCacheService}.
         * @param context The current Context.
         * @param intent A broadcast Intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and,
     * when the service exists, with its playback state. It returns whether anything changed, so
     * onPostExecute redraws the list once. It reads and writes the activity's fields from a worker
     * thread through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio181766 activity;
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When isCacheAllowed is false, the file checks below are skipped and isCached
                // stays false, so every saved or downloaded entry is treated as having no file.
                boolean networkAllowed = NetworkState.isCacheAllowed();
                boolean streamingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Use the service's current track only if its playlist matches ours.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the two playlists match.
                    // Otherwise AudioItem.empty() is compared, so every comparison is made against
                    // that empty item.
                    AudioItem activeTrack = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean trackPlaying;
                    CacheItem track;
                    AudioItem audioTrack;
                    String trackUri;
                    // Checks isCancelled on every item, so cancelling in onStop ends the pass
                    // within one item.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        audioTrack = (AudioItem)activity.playlist.getItem(i);
                        if (audioTrack != null) {
                            trackUri = audioTrack.uri;
                            trackPlaying = audioTrack.isSameAs(activeTrack);
                            if (activity.cacheService.isCached(trackUri)) {
                                track = activity.cacheService.getCacheItem(trackUri);
                                // A saved entry whose file is missing gets its saved flag cleared.
                                if (track.saved) {
                                    boolean isCached = false;
                                    if (networkAllowed) {
                                        if ((activity.cacheService != null) &&
                                                (track.path != null) &&
                                                (track.path.length() > 0)) {
                                            isCached = new File(activity.cacheService.getFilePath(track.path)).exists();
                                        }
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setItemSaved(trackUri, false);
                                        changed = true;
                                    }
                                } else if(track.state == CacheItem.State.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (networkAllowed) {
                                        if ((activity.cacheService != null) &&
                                                (track.path != null) &&
                                                (track.path.length() > 0)) {
                                            isCached = new File(activity.cacheService.getFilePath(track.path)).exists();
                                        }
                                    }
                                    if (isCached) {
                                        activity.cacheService.setItemSaved(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State state = track.state;
                                // Queued entries start downloading only when downloads are
                                // allowed, the item is downloadable and it is not a live stream.
                                if (streamingAllowed && (state == CacheItem.State.QUEUED)) {
                                    if (audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioTrack.uri);
                                    }
                                } else if (((state == CacheItem.State.PLAYING) ||
                                        (state == CacheItem.State.STREAMING)) &&
                                        (!playlistsMatch || !trackPlaying)) {
                                    // Stop entries marked as playing that aren't the active track.
                                    activity.cacheService.setItemState(trackUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistsMatch && trackPlaying) {
                                // Mirror the service state for the active track.
                                CacheItem.State state;
                                // Mapping from service state to cache state: playing while
                                // streaming gives STREAMING, playing from a file gives PLAYING,
                                // and paused gives PAUSED. Any other state skips the update
                                // through continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.State.STREAMING;
                                    } else {
                                        state = CacheItem.State.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.State.PAUSED;
                                } else {
                                    // Leave state alone.
                                    continue;
                                }
                                activity.cacheService.setItemState(trackUri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so just check the cache.
                    int trackCount = activity.playlist.size();
                    CacheItem track;
                    AudioItem audioTrack;
                    String trackUri;
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        audioTrack = (AudioItem)activity.playlist.getItem(i);
                        if (audioTrack != null) {
                            trackUri = audioTrack.uri;
                            if (activity.cacheService.isCached(trackUri)) {
                                track = activity.cacheService.getCacheItem(trackUri);
                                if (track.saved) {
                                    boolean isCached = false;
                                    if (networkAllowed) {
                                        if ((activity.cacheService != null) &&
                                                (track.path != null) &&
                                                (track.path.length() > 0)) {
                                            isCached = new File(activity.cacheService.getFilePath(track.path)).exists();
                                        }
                                    }
                                    if (!isCached) {
                                        activity.cacheService.setItemSaved(trackUri, false);
                                        changed = true;
                                    }
                                } else if(track.state == CacheItem.State.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (networkAllowed) {
                                        if ((activity.cacheService != null) &&
                                                (track.path != null) &&
                                                (track.path.length() > 0)) {
                                            isCached = new File(activity.cacheService.getFilePath(track.path)).exists();
                                        }
                                    }
                                    if (isCached) {
                                        activity.cacheService.setItemSaved(trackUri, true);
                                    } else {
                                        activity.cacheService.setItemState(trackUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, because the raw AsyncTask returns Object. onPostExecute
            // unboxes it again.
            return changed;
        }
        protected final void onPostExecute(Object o) {
            boolean changed = (boolean)o;
            // A cancelled pass never touches the adapter, even if it had already changed cache
            // entries.
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        protected final void onCancelled() {        }
    }

    /**
     * Builds the managed dialogs by id. Dialog 2 wraps a freshly inflated audio_track_info view,
     * which is kept in trackInfoView. Dialog 3 is an indeterminate progress dialog shown while a
     * fetch runs. Each is built once until removeDialog, so the content is filled in
     * onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag at dismissal keeps onPrepareDialog from
                                // refilling a closed dialog. It also lets onCreate use the one-day
                                // playlist age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Progress dialog while fetching track info.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops the pending item and
                // removes dialog 3, so the next showDialog(3) builds it again. If no task exists,
                // nothing is removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Set when dialog 2 is built. onSaveInstanceState reads its scroll view for the saved offset.
     */
    private View trackInfoView;
    /**
     * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the fetch for
     * pendingTrackInfoItem: live streams use StreamInfoTask unless the URI is known bad, assets
     * use AssetInfoTask on an opened descriptor, and anything else uses HttpTrackInfoTask. Every
     * successful result removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView;
                    titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title placeholder instead
                        // of a blank line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, stream status and description all follow the same rule.
                    // A non-empty value shows its heading, rule and text, while a null or empty
                    // value sets all three to GONE, so the dialog never shows an empty section.
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistRule != null)
                            artistRule.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistRule != null)
                            artistRule.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumRule != null)
                            albumRule.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumRule != null)
                            albumRule.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearRule != null)
                            yearRule.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearRule != null)
                            yearRule.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastRule != null)
                            shoutcastRule.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the scroll position after updating the description text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll happens after layout has measured the
                                // new description. ScrollView clamps scrollTo to the content
                                // height, so scrolling at once could stop short of the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionRule != null)
                            descriptionRule.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem currentItem = pendingTrackInfoItem;
                    // Live streams have no file tags, so their info comes from the stream status
                    // fetch instead of tag readers.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewMetadata(currentItem.uri)) {
                            pendingTrackInfoItem = currentItem;
                            // onLoaded hands the status to showTrackInfo, which posts its dialog
                            // work to the main handler. onError only records the value for
                            // isNewMetadata.
                            StreamInfoTask.LoadCallback trackInfoListener = new StreamInfoTask.LoadCallback() {
                                public void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(currentItem, status);
                                }
                                public void onError(String html, int error) {
                                    // The URL is kept only for error codes -3 and -1.
                                    if (error == -3 || error == -1) lastBadHtml = html;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(trackInfoListener);
                            // Save our task in case we want to cancel.
                            trackInfoTask = task;
                            // Only the item URI is passed, and the listener above receives the
                            // outcome.
                            task.execute(new String[]{currentItem.uri});
                            // The track info dialog is shown once loading completes.
                            return;
                        } else {
                            // Known bad metadata, so show the info without fetching it again.
                            showTrackInfo(currentItem, ShoutcastStatus.empty());
                            return;
                        }
                    }
                    pendingTrackInfoItem = currentItem;
                    TrackInfoListener trackInfoListener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo tags) {
                            // The tags give artist, album and year (empty without tags); the
                            // title and description are the item's.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = currentItem.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled assets are read through an asset descriptor instead of a URI.
                    if (currentItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        // AssetInfoTask needs an AssetFileDescriptor, so open it from assets and pass it when executing.
                        try {
                            String uri = currentItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String filename;
                            // For example, the folder "radio" and the URI "a.mp3" open
                            // "radio/a.mp3". A null or empty folder opens the URI as it is.
                            if (folder == null || "".equals(folder)) {
                                filename = uri;
                            } else {
                                filename = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            // On success the method returns, so the HTTP task below is never
                            // started for an asset.
                            task.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                // Posting defers removeDialog(3) and showDialog(2) until
                                // onPrepareDialog has returned. The info is shown without tags
                                // because the asset could not be opened.
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(currentItem, ShoutcastStatus.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every item that is neither a live stream nor an asset reads its tags over
                    // HTTP from its URI.
                    HttpTrackInfoTask task = new HttpTrackInfoTask(trackInfoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{currentItem.uri});
                } else {
                    if (mainHandler != null) {
                        // Posting defers the removal until this prepare call has returned.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // No pending item, so return to the player.
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Starts the refresh action's progress animation, or defers it until the menu is ready.
     */
    private void startRefreshAnimation() {
        // The flag ends up true only when the refresh item does not exist yet. onCreateOptionsMenu
        // then calls this method again once the item exists.
        boolean startProg = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProg = true;
        }
        startProgressWhenReady = startProg;
    }

    /**
     * Stops the refresh action's progress animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting an animation that
        // has already been stopped.
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // The blinker is stopped only once the time label is known, and the label is then forced
        // visible so that a stop during an invisible phase does not leave it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // onStop clears the cached seek bar, so it is looked up again here.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Pulls state from the service instead of waiting for broadcasts. It is used on connect, on
     * start and after a playlist arrives, and it does nothing unless the service is playing this
     * playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            if (audioService.isActive()) {
                // The title is fetched only while the label reference is null, as it is at first,
                // after onStop and after playTrackAt. setTrackTitle then caches the label, so
                // later broadcasts take over the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Starts the polling. progressUpdater reschedules itself while playback continues.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Runs whether or not the service is active, so stopped playback shows the play
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Common code for starting playback not caused by an onClick handler. */
    private void playTrackAt(int playlistPos) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPos);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(playlistPos) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Pass the selected child index to play it.
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlistPos);

                // Starting the service as well as binding it keeps playback running after this
                // activity unbinds in onStop.
                startService(intent);
                // Clearing the label reference makes the next updateNowPlayingUi read the new
                // track's title from the service.
                trackTitleView = null;
                // If the connection has dropped, it is bound again, and the connection callback
                // refreshes the controls. Otherwise they are refreshed right away.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }
    /**
     * The playlist object goes to the manager through setLoadedPlaylist before the SAVE intent
     * starts. The file name must match loadPlaylist and getLoadIntent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181766.PlaylistManager.action.SAVE", null, this, Radio181766_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181766_playlist.json");
        Radio181766_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Hands the new playlist to the audio service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service index may be 4 while the item at 4 is not the one
                    // playing, or the index may be -1. The playing item is then searched in the
                    // new list by item first and by URI second, and the result is -1 if there is
                    // no playing item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1 when the track is gone from the new list,
                    // leaves the new list's own current index.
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
     * Installs the adapter on first use or points it at the current playlist, then scrolls to the
     * row saved by saveListState. If the service is bound, it performs at most one auto play.
     * autoPlayOnStart is cleared whenever both the service and a playlist exist, whether or not
     * anything played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio181766));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll to saved state.
            restoreListScroll();
            if ((playlist != null) && (audioService != null)) {
                // A forced track index takes priority over normal auto play. For example,
                // AutoPlayTrack 3 with a stopped service plays row 3, and both flags end up
                // cleared.
                if (autoPlayTrackIndex >= 0) {
                    boolean playNow = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playNow)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    // Reset the auto play flags if we did a forced auto play.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayOnStart) {
                    boolean playNow = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playNow)) {
                        playTrackAt(0);
                    }
                }
                // Reset the auto play flag if we did the normal auto play.
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        // Pass the selected child index to play it.
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        String title;
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                item = (AudioItem) playlist.getItem(position);
                if (item != null) {
                    title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            // Kept in swatchColor and used only as the background of the music_controls view.
            swatchColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(secondary);
    }

    /**
     * Choose foreground color and apply where needed.
     */
    private void applyThemeColor(int swatch) {
        // When swatch is -1, the toolbar theme's text color is used. If the theme attribute does
        // not resolve, which gives 0, primaryColor keeps its earlier value.
        if (swatch == -1) {
            // Use the default from the current theme.
            int themeIndex = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeIndex != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }
        // Derive the contrasting color, starting from the foreground color.
        secondaryColor = primaryColor;
        int themeIndex = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeIndex != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeIndex), primaryColor);
        }

        // Now change any local icons.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the track info dialog for the item once its metadata has been fetched.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        // Clear our task reference.
        trackInfoTask = null;
        // The task and pending item are cleared at once, so a cancel of dialog 3 that arrives
        // before the posted runnable finds no task to cancel.
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // Dialog work is posted to mainHandler, so this method may be called from any fetch
            // callback. The runnable replaces dialog 3 with dialog 2, using fresh fields and a
            // scroll offset of 0.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from the item and its Shoutcast status. */
    private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcastText;
        // The empty() status is compared by reference. Only a real status object fills in the song
        // title and the Shoutcast block.
        if (status != null && status != ShoutcastStatus.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                // For example, the item title "Jazz FM" with the song "Blue" gives "Jazz FM", two
                // line separators and then "Blue", so the song appears below a blank line.
                trackInfoTitle = item.title + lineBreak + lineBreak + status.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status block has five lines: online or offline depending on whether streamStatus
            // is nonzero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate, joined by the platform line separator.
            shoutcastText = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineBreak +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners),
                            Integer.valueOf(status.uniqueListeners)) +
                    lineBreak +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) +
                    lineBreak +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) +
                    lineBreak +
                    getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no file tags, so artist, album and year are blanked, and dialog 2 hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu packs two values into each entry: the group ID is the action code and
        // the item ID is the playlist position (see onCreateItemContextMenu). A position of -1
        // marks an entry that did not come from the track menu.
        int playlistPos = item.getItemId();
        if (playlistPos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // The three sound entries share one pattern: a disabled action does nothing. If system
            // settings can be written, the track goes straight to applyTrackAsSound. Otherwise the
            // request is stored and the user is sent to the settings screen, and onActivityResult
            // continues it.
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(1, playlistPos);
                    } else {
                        // Store the playlist item pending permission.
                        requestWriteSettingsPermission(1, playlistPos);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(2, playlistPos);
                    } else {
                        requestWriteSettingsPermission(2, playlistPos);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyTrackAsSound(3, playlistPos);
                    } else {
                        requestWriteSettingsPermission(3, playlistPos);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // getItem is called without an index check, because the position came from
                        // a valid row in onCreateItemContextMenu.
                        audioItem = (AudioItem) playlist.getItem(playlistPos);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            // The app-name text replaces the description only when it names no
                            // track (no title or URI).
                            if (text.equals(getString(R.string.listening_to, ""))) {
                                text = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultTrackIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                break;
            // Download and play builds a play intent for the service with the row index, player
            // type 3, playlist id and manager prefix. It also adds a PendingIntent that loads the
            // saved playlist file. IdGenerator gives each PendingIntent its own request code,
            // because with flags 0 an equal intent under the same code would return the earlier
            // PendingIntent with its old extras.
            case 11:
                // Download and play
                if (playlist != null) {
                    audioItem = (AudioItem)playlist.getItem(playlistPos);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        // Create a PendingIntent to play after caching is complete.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                        // Pass the selected child index to play it.
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlistPos);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent.putExtra("com.AlteZo.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181766_PlaylistManager.getPackagePrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.AlteZo.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio181766_PlaylistManager.createLoadIntent(this, "Radio181766_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with an intent that carries the same URI, the auto play flag
                            // and the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Caching starts a download with no play afterwards. Live streams and non-downloadable
            // items are skipped.
            case 12:
                // Cache
                if (playlist != null) {
                    audioItem = (AudioItem)playlist.getItem(playlistPos);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service. There is no intent fallback
                // here.
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = (AudioItem)playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both codes simply play the row, exactly like a row tap.
            case 15:
                playTrackAt(playlistPos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Restore
                boolean activePlaylist3 = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(playlistPos), 0);
                        }
                        activePlaylist3 = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(playlistPos), 0);
                        activePlaylist3 = true;
                    }
                    if (activePlaylist3) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Remove from the cache
                if (playlist != null) {
                    audioItem = (AudioItem)playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        // Deleting works even without a bound cache service, through a DELETE
                        // intent carrying the item URI.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = (AudioItem)playlist.getItem(playlistPos);
                    if (audioItem != null) {
                        // Storing the item and showing dialog 3 starts the fetch, because
                        // onPrepareDialog for dialog 3 launches it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks every handled group as consumed, so the superclass never sees it.
        return true;
    }

    private boolean isNewMetadata(String source) {
        // A null URI counts as not new, so onPrepareDialog shows a null-URI stream without
        // fetching.
        return ((source != null) && !source.equals(lastBadHtml));
    }


    /**
     * Prompt for the write settings permission.
     * <ul>
     * <li>sound: 1 = ringtone, 2 = notification sound, 3 = alarm sound</li>
     * <li>position: The position (index) of the item</li>
     * </ul>
     */
    private void requestWriteSettingsPermission(int sound, int position) {
        // Store the permission type and playlist index pending permission approval.
        pendingPermissionCode = sound;
        pendingTrackPosition = position;

        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers the dialog being cancelled instead of answered.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings window; the result is checked in onActivityResult.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the write-settings screen on this app's
                                // own entry. Request code 50 is what onActivityResult checks.
                                intent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Drop the set ringtone request by clearing the temporary params.
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                // Dismissing the dialog clears the temporary params, like the negative button.
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        // Drop the set ringtone request by clearing the temporary params.
                        pendingPermissionCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
        );
    }


    /**
     * Common code for building and showing a permission dialog.
     * @param message The dialog's message.
     * @param positiveButtonListener A listener for the dialog buttons.
     * @param cancelListener A listener for cancelling the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share positiveButtonListener, which switches on which. Cancelling runs
        // cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means refreshAdapter can return to the same row after any
        // interruption.
        saveListState();
        retainingInstance = false;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. Status EXPANDED expands from
        // resources again, and SAVED reloads the file with the same one-day age that onCreate
        // uses.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181766_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the existing playlist if it is older than a day.
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that we're returning an instance if this is called before onPause.
        retainingInstance = true;
        // The flag is set here and cleared in the following onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is pending. onCreate treats the presence of this key as
            // trackInfoPending.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;

        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                // The START action carries player type 3. BIND_AUTO_CREATE creates the service if
                // it is not running, and audioConnection receives it.
                Intent serviceIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // A null receiver field means it is not registered. onStop unregisters each receiver and
        // sets its field back to null, so each pair of calls registers once.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181766.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Show the current state to cover broadcast events we might have missed while stopped.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is busy with it.
        if (playlistExpandable) {
            // Saving while the manager is saving or expanding could compete with its own write of
            // the same file, so the save is skipped then.
            boolean isBusy = Radio181766_PlaylistManager.isSavingOrExpanding(this);
            if (!isBusy) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or pending binding is unbound. Clearing bindingInProgress lets onStart bind again.
        if (serviceBound || bindingInProgress) {
            // Both a finished and a pending binding are released. Clearing both flags lets the
            // next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // The cached views are cleared so that they are looked up again. A null title label also
        // makes updateNowPlayingUi read the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not replay the animation.
        stopRefreshAnimation();
    }

    /**
     * Last primary swatch from onToolbarSwatchReady, used as the background of the controls.
     */
    private int swatchColor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean didSomething = true;
        Playlist.ShuffleMode mode;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    didSomething = false;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // Shuffle entries change the mode but report false, so the superclass also
                // receives the item.
                didSomething =  false;
                break;
    case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        didSomething =  false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Tell the audio service to stop playback.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save scroll state before updating the playlist.
                saveListState();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // For example, if the service is active with the text "News" and a remote current
                // item, the text is listening_to("News"), a space and then the item URI. With no
                // usable text it is the URI alone. If the service is idle, the current playlist
                // item is described. An empty result falls back to the app name.
                String shareTitle = "";
                // Show the now playing text while music is playing.
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle = shareTitle + " ";
                        }
                        shareTitle = shareTitle + currentItem.uri;
                    }
                } else {
                    // Describe the current track of the playlist.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = (AudioItem) playlist.getCurrentItem();
                        shareTitle = describeTrack(audioItem);
                    }
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultTrackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                break;
            default:
                didSomething = false;
        }
        return didSomething || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Prefers the local playlist's mode, then the service's, then SEQUENTIAL, so a mode always
        // comes back.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name and appends "_event", which gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a template playlist with this activity's key, modes and owner class, plus
     * the resource ids of the four track arrays. It asks for a save to the same file that
     * loadPlaylist reads. The template is set statically before the intent starts, as in
     * savePlaylist.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.AlteZo.Radio181766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181766_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio181766/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio181766_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181766_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181766_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181766_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181766_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181766_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the repeat mode in the playlist, the service and the preferences.
     *
     * @param mode The repeat mode requested.
     * @param caption The caption to show the user (null for none).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String caption) {
        // Updates the service, the local playlist and the preferences. The preference stores the
        // enum name, so renaming a RepeatMode constant would leave stored values unreadable.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk synchronously on the calling thread, so the value is
                // stored before this method returns.
                editor.commit();
            }
        }

        // Show the caption, if we have one.
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }

    /**
     * Shows the caption in a reused Toast.
     */
    private void showToast(String caption) {
        if ((caption != null) && (caption.length() > 0)) {
            // One Toast is kept and reused, so repeated taps replace its text instead of queueing
            // separate messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(caption);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds and travels in MAX_AGE_MILLISECS. The manager replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.AlteZo.Radio181766.PlaylistManager.action.LOAD", null, this, Radio181766_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181766_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String caption) {
        // Store the new mode in the current playlist if we have one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service may hold a different Playlist object than the field, so both get the new
        // mode.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // The mode name is stored under PLAYLIST_MODE in the same shared audio preferences as the
        // repeat mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the caption, if we have one.
        if ((caption != null) && (caption.length() > 0)) {
            showToast(caption);
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when none is fully visible, for example when
        // the list is empty. The playlist's player state and current index are stored in the
        // activity's private preferences as well.
        if (layoutManager != null) {
            // Store the first visible item's index.
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Whether the currently active audio service playlist matches our local playlist. */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /** Returns the shared audio preference file. */
    private SharedPreferences getAudioPreferences() {
        // A fixed file name, so the repeat and shuffle modes stored here are shared with any other
        // code that opens the same name.
        return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
    }
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no runtime check exists, so writing system settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /** Whether the device has telephony (true if the service can't be checked). */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /** Checks whether external storage is mounted. */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * text handlers compare it with the no_track message.
     */
    private String statusText;
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the playlist over each time and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Start playing the desired playlist position if we have a playlist.
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause the player
            if (audioService != null) {
                // Tell the audio service to pause playback.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the audio service to stop playback.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is playing this list, the previous and next actions go to the
            // service. Otherwise only the local index moves and the rows redraw, so the next play
            // starts from the new index.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode;
            // Toggles between SEQUENTIAL and SHUFFLE and shows a caption naming the new state.
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping the repeat indicator moves on to the next repeat mode.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound codes that applyTrackAsSound passes as permission
        // request codes. When the permission is granted, the stored position is used. The stored
        // fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Sets the item at the specified position as a sound once storage permission is granted.
     *
     * @param sound 1 = ringtone, 2 = notification sound, 3 = alarm sound; also the permission request code.
     * @param position The position of the item in the playlist.
     */
    private void applyTrackAsSound(int sound, int position) {
        // Stored first, so that the rationale dialog and onRequestPermissionsResult know which
        // sound and row to finish.
        pendingPermissionCode = sound;
        pendingTrackPosition = position;

        // Without storage permission, a rationale dialog is shown first when the platform asks for
        // one. Otherwise the permission is requested directly, with the sound code as the request
        // code. Both paths return and finish in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio181766.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Drop the request by clearing the temporary params.
                                        pendingPermissionCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        // Dismissing the dialog clears the temporary params, like the negative button.
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                // Drop the request by clearing the temporary params.
                                pendingPermissionCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    sound
            );
            return;
        }
        // With the permission already held, the sound code maps to a RingtoneManager type. Unknown
        // codes do nothing.
        switch (sound) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clear the temporary params.
        pendingPermissionCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Common code for setting a sound from the item in the specified list position.
     *
     * @param position The position of the sound in the playlist.
     * @param type The type of sound to save, as a RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type) {
        AudioItem item = null;
        // Checks in order that external storage is mounted, that there is a playlist, that the
        // index is valid, that the item is not a live stream, and that ringtones have telephony.
        // Each failed check shows a toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = (AudioItem)playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // Passes the item, its folder and the RingtoneManager type to
                            // SetRingtoneService. Its broadcasts come back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Devices without telephony can't use a ringtone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
                // External storage is not mounted.
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the time label.
     *
     * @param text The time string to show in the time label.
     */
    private void setTimeText(String text) {
        // The label is looked up once and cached. If the layout lacks it, the text is simply
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates statusText and the track title label.
     *
     * @param text The text string to show in the track title label.
     */
    private void setTrackTitle(String text) {
            // statusText is updated even when the label is missing, so the saved state still
            // carries the latest title.
            statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Return the resource string for the specified type of sound.
     */
    private String getSoundTypeLabel(int type) {
        // Any type other than ringtone, notification or alarm throws, and setTrackAsSound only
        // passes those three.
        int id = 0;
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        label = getString(id);
        return label;
    }

    /**
     * Swaps the play/pause button visibility.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service plays this playlist. For example, if isPlaying is
        // true but the service is on another list, the play button stays visible.
        boolean visible = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the "listening to" text for the track: its title, followed by artist, album
     * and year in parentheses when known, and its URI for remote tracks.
     */
    private String describeTrack(AudioItem audioItem) {
        // For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
        // 1999)", and a title alone gives "Song". With no title, the URI alone is used without
        // details. The result is always wrapped in the listening_to string, even when it is empty.
        boolean haveArtist, haveAlbum, haveYear;
        String text = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                haveArtist = (artist != null) && artist.length() > 0;
                haveAlbum = (album != null) && album.length() > 0;
                haveYear = (year != null) && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += (", " + album);
                        }
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items get their URI appended after a space, so a shared text includes
                // where the stream is.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }
}
