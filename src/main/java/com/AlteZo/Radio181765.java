/*
 * Radio screen that lists a station playlist and drives playback through a bound AudioService, and
 * keeps cache bookkeeping in step through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Radio181765_PlaylistManager to load or expand it.
 * The manager's broadcasts then replace the playlist field and push it to the service through
 * syncServicePlaylist. onStart binds the service and registers three local receivers, and onStop
 * unbinds and unregisters them, so broadcast-driven updates reach the screen while it is started.
 * Most playback callbacks act only when isPlayingPlaylist finds the activity's playlist isSameAs
 * the service's. Ringtone, notification and alarm requests pass through write-settings and storage
 * permission prompts, with the pending request parked in pendingRequestType and pendingRequestId.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AlteZo.Playlist.PlaylistSource;
import com.AlteZo.Playlist.RepeatMode;
import com.AlteZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the AudioListAdapter's
 * item-click and context-menu listener, so row taps and row menus land in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. Many view fields below are found lazily with
 * findViewById, and onStop nulls titleText and seekBar so they are looked up again after a
 * restart.
 */
public class Radio181765
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered through LocalBroadcastManager in onStart for the STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR actions, and
     * unregistered in onStop. It turns player broadcasts into title, time, seek bar, play/pause
     * and blink updates on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action;

            action = intent.getAction();

            // Broadcasts are dropped whenever the service holds a different playlist, or the
            // service or playlist is null, so another screen's player cannot overwrite this
            // screen's title or time.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName;
                AudioService.PlayerState playerState;
                stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is absent, so the sender must put an
                // exact PlayerState constant name in that extra.
                playerState = AudioService.PlayerState.valueOf(stateName);

                switch (playerState) {
                    // Preparing shows the pause button at once and resets the clock to 0:00 before
                    // the first position arrives; stopping the blinker and forcing the time
                    // visible undoes a blink left from a pause, since the blinker may have stopped
                    // on the hidden half of its cycle.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null
                                && timeText != null) {
                            blinkController.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing reads title and position from the service through updateNowPlaying,
                    // which also schedules progressUpdater, then shows pause and ends any
                    // blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null
                                && timeText != null) {
                            blinkController.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause keeps the last position on screen but makes the time text blink
                    // through blinkController until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // The seek bar is looked up again here because onStop nulls it. The title is
                    // cleared unless it already reads the no_track text, so that placeholder
                    // survives a stop while a real track name does not.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null
                                && timeText != null) {
                            blinkController.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so rows reflect the new player state;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playPosition;
                    playPosition = intent.getIntExtra(
                            "com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setTimeText(TimeFormatter.format(playPosition));
                } else {
                    int playPosition;
                    playPosition = intent.getIntExtra(
                            "com.AlteZo.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(playPosition));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;
                nowPlayingText = intent.getStringExtra(
                        "com.AlteZo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. When the service
                // reports Stopped and the screen shows something other than no_track, an empty
                // title replaces the incoming text, matching the clearing done in the Stopped
                // case.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState()
                            == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.AlteZo.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED fails the first test and so takes no action here; only ERROR
                // reaches this branch, and a non-null message replaces the track title, which also
                // updates statusText.
                String errorMessage;
                errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; onReceive
     * reads the intent's action and does nothing further with it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
        }
    }

    /**
     * Delegates to the shared static parentResolver with this activity and the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * -1 marks an unset value; onCreate replaces it with ThemeResolver.getAppNameResId, and the
     * share actions pass it to ThemeResolver.getAppName to build their fallback text.
     */
    int themeColor = -1;
    private int toolbarSwatchColor;

    /**
     * Mirror of the text last passed to setTrackTitle; saved across recreation as StatusText and
     * compared with the no_track string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * -1 in both means nothing is pending. The type holds request code 1, 2 or 3 and the id the
     * playlist index; both outlive the permission dialogs and the system settings screen so
     * onRequestPermissionsResult and onActivityResult can finish the request.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;

    private PlayerType sourceType = PlayerType.STREAM;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares the one helper created in the static
     * initializer below.
     */
    private static AndromoActivity.AndromoHelper parentResolver;

    /**
     * Loads the ad into contentAdLayout when the base class signals a delayed load; onCreate also
     * loads into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    static {
        parentResolver = new AndromoActivity.AndromoHelper();
    }

    private Toast toast = null;
    /**
     * Start values for the control tint; applyThemeColor, called from onCreate, overwrites both
     * before any view is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, serviceBound only in
     * onServiceConnected. onStart binds only when both are false, so a bind in flight is not
     * repeated, and onStop unbinds when either is true, covering a connection that has not
     * completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags start true and are read when building the row context menu, when handling its
     * selection and when building the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Flips on every blinkController tick, so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the activity, so its posts run on the activity's main thread; showTrackInfo and
     * the track-info error paths post their UI work through it.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * True when the playlist arrays hold entries Radio181765_PlaylistManager must expand; such
     * playlists are loaded, expanded and saved through the manager service instead of being built
     * in onCreate. Kept across recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not opened from a notification; cleared after the first
     * automatic play attempt in onServiceConnected or refreshPlaylistView, whichever has both the
     * playlist and the service first.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating asks for the refresh action view to be expanded once refreshMenuItem
     * exists; refreshNeeded decides whether the refresh item stays in the menu. Both are saved
     * across recreation.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    /**
     * State of track info dialog 2. Loading writes these fields, onPrepareDialog reads them, and
     * onSaveInstanceState stores them all, so the dialog is rebuilt after rotation with the same
     * text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null after restore
     * means a fetch was interrupted, which makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * Last stream URI whose status query failed with code -3 or -1; dialog 3 skips the network
     * query for that URI and shows an empty status. Being volatile, a write from any thread is
     * visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Cache service handle and bound flag, set by audioCacheConnection; PlaylistCacheTask and the
     * cache menu actions call the service directly when present and otherwise start
     * AudioCacheService with an intent.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheBinding pendingCacheTask;

    private Playlist playlist;

    private SeekBar seekBar;

    private TextView timeText;

    private View trackInfoView;

    private TextView titleText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index from the AutoPlayTrack launch extra, -1 for none; it takes priority over
     * autoPlayOnStart and resets to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Assigned in onServiceConnected and not cleared on disconnect, so it keeps its last value;
     * callers test it for null because it stays null until the first connection.
     */
    private AudioService audioService;

    /**
     * Connection to AudioService; on connect it reconciles the two playlists and may start
     * automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference dereferenced; the
            // result may be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // If the service is paused on this playlist when the screen reconnects, the time text
            // resumes blinking as after a live pause broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // If the service already has a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance, so both share one object with its current index and
            // state, and the adapter is switched to it. A null or empty service playlist is
            // replaced by ours. A different non-empty playlist in the service is left in place.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist;
                currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null
                        && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter;
                        adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins. Otherwise, on a fresh start, track 0 plays only if
                // the service is stopped or paused on another playlist, so a service already
                // playing is not interrupted. Both requests are one-shot.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound, the current file is set to audio_cache.dat
     * before this screen's own cache file is loaded and merged.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181765_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and any pending cache task but leaves
            // audioCacheService set.
            audioCacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick shows the time text if blinkVisible was true and hides it otherwise, then flips
     * the flag; starting from false, the first tick hides the text.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and writes the position to the seek bar and
     * time text. Each run reschedules itself only while isPlaying is still true, so the loop ends
     * by itself after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                int playPosition;
                if (seekBar != null) {
                    playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setTimeText(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(playPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    playPosition = audioService.getPosition();
                    if (playPosition != -1) {
                        setTimeText(TimeFormatter.format(playPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks Radio181765_PlaylistManager to load Radio181765_playlist.json no older than the given
     * age in milliseconds. onCreate and onRestart pass one day, 24 * 60 * 60 * 1000 = 86,400,000,
     * and onCreate passes 0 while track info is showing or being fetched. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(
            long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.AlteZo.Radio181765.PlaylistManager.action.LOAD",
                null, this, Radio181765_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181765_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target of the stream status task. It clears the task and pending item at once, then
     * on the main thread closes progress dialog 3, fills the track info fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    String newline;
                    String statString;

                    removeDialog(3);

                    // empty() is treated as a sentinel and compared by reference. Any other status
                    // adds the stream's song title and listener statistics.
                    if (status != null
                            && status != ShoutcastStatus.empty()) {
                        newline = System.getProperty("line.separator");

                        // Example: item title Radio One with stream song title Song A gives Radio
                        // One, two line separators, then Song A; an empty song title leaves the
                        // item title alone.
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A streamStatus of 0 picks the offline label and any other value the
                        // online label; current and unique listeners, peak, maximum and bitrate
                        // follow, one formatted resource per line.
                        statString = getString(
                                status.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners,
                                status.currentListeners, status.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                status.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                status.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                status.bitrate);

                        trackInfoShoutcast = statString;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items carry no artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly opened dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Continues a ringtone (1), notification (2) or alarm (3) request once write-settings access
     * is known. The request is parked in the pending fields first, because the storage prompt and
     * its result arrive later.
     */
    private void checkStoragePermissionAndSet(int requestCode,
                                              final int audioItemId) {
        int permissionType;

        pendingRequestType = requestCode;
        pendingRequestId = audioItemId;

        permissionType = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the method returns early and the sound is set later in
        // onRequestPermissionsResult, which takes the index from pendingRequestId.
        if (permissionType != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first: OK
            // requests the permission with pendingRequestType as request code, while Cancel, any
            // other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio181765.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the permission is requested directly with the same request
            // code the result handler switches on.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
            requestCode);
            return;
        }

        // Permission already held: the sound is set at once and the pending request cleared. Codes
        // outside 1 to 3 do nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(audioItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(audioItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(audioItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    /**
     * Builds share text for one item. With a title, non-empty artist, album and year follow in
     * parentheses, comma-separated: title Song, artist Band, no album, year 1999 gives Song (Band,
     * 1999); album alone gives Song (Album). A remote item then gets a space and its uri. Without
     * a title the uri alone is used. The result is always wrapped in listening_to, so a null item
     * yields listening_to with an empty argument.
     */
    private String buildListeningText(AudioItem audioItem) {
        String title;

        title = "";
        if (audioItem != null) {
            String audioTitle;
            String album;
            String artist;
            String year;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;

            audioTitle = audioItem.title;
            if (audioTitle != null
                    && audioTitle.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = !(artist == null || artist.length() == 0);
                hasAlbum = !(album == null || album.length() == 0);
                hasYear = !(year == null || year.length() == 0);

                title = audioTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            } else {
                String dataSource = audioItem.uri;
                if (dataSource != null
                        && dataSource.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The same listener is attached to OK and Cancel, so it must branch on which, where
     * BUTTON_POSITIVE and BUTTON_NEGATIVE tell them apart. Back or an outside touch goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows and play hides only when force is true and the service holds this playlist; any
     * other combination shows play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean isPlayingPlaylist;
        isPlayingPlaylist = force && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(
                    isPlayingPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(
                    isPlayingPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null uri other than the last failed one; a null uri counts as not
     * different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and the
     * path the service reports for it exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the service's current track selected when a new copy of the playlist arrives
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens; a service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist;
            currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.init();
                // When the service's list isEqualTo the old playlist the index step is skipped.
                // Otherwise, if the service's list is not isSameAs the new one either, the method
                // returns without installing anything, leaving the service on its other playlist.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position;
                    position = currentPlaylist.getCurrentIndex();
                    // The service list's current index is reused while it still points at the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first with indexOf and then by uri; with no current item the index
                    // becomes -1, and an invalid index is not applied.
                    if (position == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem;
                        audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's current player state before it is
                // installed in the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * After a confirm dialog, opens the system write-settings screen for this package with request
     * code 50, which routes the return to onActivityResult; it resumes with
     * checkStoragePermissionAndSet if access was granted. Cancel or dismissing the dialog drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int audioSetting,
                                                final int audioItemId) {
        pendingRequestType = audioSetting;
        pendingRequestId = audioItemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(
                                        Uri.parse("package:com.AlteZo"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestId = -1;

                    }
                });
    }

    /**
     * Reuses a single Toast so rapid messages replace its text instead of queueing; null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The time view is looked up on first use and cached in timeText; if the layout has no such
     * view the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * -1 asks for the text color of the R.attr.toolbar_theme theme; if that attribute resolves to
     * 0, primaryColor keeps its previous value. Any other value is used directly. secondaryColor
     * is then derived from primaryColor through the same theme, and primaryColor tints the play,
     * pause and stop icons with SRC_IN and colors the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        ImageView imageView;

        Context context;

        context = this;

        if (themeColor == -1) {
            int themeId;
            themeId = ThemeUtils.getResourceId(
                    context,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(context, themeId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int themeId;
        themeId = ThemeUtils.getResourceId(
                context,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio present. Only when all pass does
     * SetRingtoneService start with the item, the playlist folder and the RingtoneManager type;
     * each failure shows a long toast.
     */
    private void setTrackAsSound(int audioItemId, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean validIndex;
                AudioItem item;

                validIndex = playlist.isValidIndex(audioItemId);
                item = validIndex ? playlist.getItem(audioItemId) : null;
                if (item != null) {
                    String message;
                    int duration;
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps statusText in step with the shown title even when the view is not found, so saved
     * state and the Stopped checks see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Moves the playlist cursor first, then asks the service to play index through a play-action
     * intent. The item is read from the adapter, so nothing plays without an adapter or when the
     * index has no item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter;
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null
                && audioService != null) {
            Intent intent;

            // The service receives this playlist before the play intent, so the TRACK_INDEX extra
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);
            // titleText is dropped so updateNowPlaying, which sets the title only while titleText
            // is null, takes a fresh title from the service.
            titleText = null;
            // If no connection exists yet, the play intent also serves as the bind intent and the
            // title update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeId);
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase()
                + "_event";
    }

    /**
     * Negative indices are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id the action onContextItemSelected
     * switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The
     * menu stays empty for an invalid index, and the info entry appears only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem item;
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasTelephony also returns true when no TelephonyManager is available.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and whatever playlist the service holds,
     * then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it for the next build;
     * commit writes synchronously.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through setRepeatMode; the choice is stored
     * under REPEAT_MODE, while playlists built or received in this class start with
     * RepeatMode.OFF.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the RecyclerView with
     * its layout manager exists before refreshPlaylistView can run. Saved state is restored before
     * the playlist decision because showingTrackInfo and a pending track info item change the load
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStub stub;
        boolean autoPlay;
        boolean fromNotification;
        Intent intent;

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio181765_activity_title);

        // The radio_controls layout replaces the stub; NO_ID keeps the inflated view's own id. If
        // inflation yields nothing the stub is hidden.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeResolver.getAppNameResId(this);
        }

        boolean needsLoad = false;

        // Restores what onSaveInstanceState wrote; a pending track info item means a fetch was
        // interrupted by recreation and needs the playlist reloaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needsLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay happens only on a fresh launch: recreation or an open from the playback
        // notification leaves playback as it is. Example: rotating the screen supplies a bundle,
        // so autoPlay is false.
        autoPlay = savedInstanceState == null && !fromNotification;
        autoPlayOnStart = autoPlay;

        // When the manager is not already loading, the arrays decide: a playlist without
        // expandable entries is built here from the four resource arrays and shown at once, while
        // an expandable one is requested from the manager and keeps the refresh menu item.
        if (!Radio181765_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio181765_track_types,
                    R.array.Radio181765_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio181765/radio_playlist_2";
                Playlist.PlaylistExpander trackExpander = expander.withResources(
                        this,
                        R.array.Radio181765_track_files,
                        R.array.Radio181765_track_titles,
                        R.array.Radio181765_track_descriptions,
                        R.array.Radio181765_track_types);
                trackExpander.source = PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.ownerClassName = getClass()
                        .getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            } else {
                refreshNeeded = true;
                long maxAge;

                // One day in milliseconds, 86,400,000; when track info is showing or being fetched
                // the age drops to 0.
                maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo
                        || needsLoad) {
                    maxAge = 0L;
                }
                loadPlaylistWithMaxAge(maxAge);
            }
        } else {
            // While the manager is still busy from before, only the flags are recomputed, and only
            // on a fresh launch because a restored bundle already holds them; the refresh
            // animation resumes if the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio181765_track_types,
                        R.array.Radio181765_track_files);
            }
            if (Radio181765_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        WindowManager windowManager;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control tint from the toolbar theme; onToolbarSwatchReady may apply
        // another color later.
        applyThemeColor(-1);
    }

    /**
     * The share item is forced into the toolbar when sharing is allowed and removed otherwise. The
     * refresh item is kept only for expandable playlists, and a refresh requested before the menu
     * existed starts now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenu;
        if (shareMenuAllowed) {
            shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when non-null, so a missing key restores as null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Only the scroll offset is read from the live dialog view; every other track info value
        // is already held in fields.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and report unhandled without one. Shuffle items act and still
     * report unhandled, so the base class sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;

        handled = true;
        int itemId;
        itemId = item.getItemId();
        Intent startIntent;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Shows the no_current_track toast in every case, without checking the playlist.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // With an active service, the text is its now-playing text unless empty or no_track,
            // plus the current item's uri for remote items. Without one, the playlist's current
            // item goes through buildListeningText. If both give nothing, the app name is used.
            case R.id.share:
                String shareText;
                shareText = "";
                if (audioService != null
                        && audioService.isActive()) {
                    String title;

                    title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1;
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        String dataSource;

                        dataSource = item1.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + dataSource;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem item1;
                    item1 = playlist.getCurrentItem();
                    shareText = buildListeningText(item1);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, themeColor));
                }
                Intent shareIntent;
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            // Sends the service's stop action; nothing happens before the service is first bound.
            case R.id.stop:
                if (audioService != null) {
                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            // Saves the scroll position before asking the manager to rebuild the playlist, so
            // refreshPlaylistView can restore it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }

        // Unhandled items, the shuffle items included, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1 to 3 match those passed by checkStoragePermissionAndSet; the playlist index comes
     * from pendingRequestId, not from the callback. A denial only clears the pending fields below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the base class.
        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    /**
     * Dialog 2 shows track info in the audio_track_info layout, kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog1;
                dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Cancelling while a task runs cancels it with interruption allowed, forgets the
                // pending item so it is not restored, and removes the dialog so it is rebuilt next
                // time.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
     * Dialog 2 refills its sections from the track info fields each time it is shown; dialog 3
     * starts the fetch for pendingTrackInfoItem, so showing the progress dialog is what triggers
     * loading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Artist, album, year, stream status and description each show their heading, divider line
        // and text only when the value is non-empty, and hide all three otherwise; a missing title
        // shows track_has_no_title.
        if (id == 2
                && showingTrackInfo
                && trackInfoView != null) {
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading;
            View line;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null
                    && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The restored offset is applied in a post so it runs after the new text is
                    // laid out; ScrollView clamps scrollTo to the content height present at the
                    // time of the call.
                    final ScrollView scrollView;
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0,
                                        trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Live streams query the stream status over the network, other items read file tags
            // through an asset or HTTP task; each path stores its task in trackInfoTask so the
            // progress dialog's cancel can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri last failed with code -3 or -1 is not queried again; its
                    // dialog shows the title and description with an empty status.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {

                            @Override
                            public void onLoaded(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the failed URL in lastBadHtml.
                                if (code == -3 || code == -1)
                                    lastBadHtml = html;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    // The tag callback fills every field and opens dialog 2; a null info leaves
                    // artist, album and year empty.
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The item's own title shows, with the artist, album and year read
                            // from the file.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set: folder
                    // radio and uri a.mp3 open radio/a.mp3. openFd throws IOException for a
                    // missing asset, and the error path then opens dialog 2 with the error text in
                    // the artist section.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        String message;

                                        message = getString(
                                                R.string.error_could_not_get_selected_item);
                                        showToast(message);

                                        removeDialog(3);
                                        trackInfoArtist = getString(R.string.error_could_not_get_selected_item);
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = "";
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Every non-asset item reads its info through an HTTP task on its uri.
                        HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item the error string fills both title and artist, and dialog
                // 2 opens in place of the progress dialog.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            String message;
                            message = getString(R.string.error_could_not_get_selected_item);
                            showToast(message);

                            removeDialog(3);
                            trackInfoArtist = trackInfoTitle = getString(R.string.error_could_not_get_selected_item);
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action. Besides entries 1 to 4 and 6
     * from onCreateItemContextMenu, groups cover download and play (11), download (12), cancel
     * (13), play (14, 15), pause (16), stop (17), rewind (18) and delete (19).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled;

        handled = false;

        int menuIndex;
        menuIndex = item.getItemId();
        // INVALID_POSITION as id means no row, and such items go straight to the base class.
        if (menuIndex != AdapterView.INVALID_POSITION) {
            handled = true;
            Intent serviceIntent;
            Intent playIntent;
            boolean playingPlaylist;
            switch (item.getGroupId()) {
                // Showing dialog 3 with the pending item set starts the fetch in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index, so the menu never pauses or stops a different track.
                case 16:
                    playingPlaylist = false;
                    if (audioService != null
                            && playlist != null) {
                        Playlist serviceList;
                        serviceList = audioService.getPlaylist();
                        playingPlaylist = playlist.isSameAs(serviceList)
                                && playlist.isCurrentIndex(menuIndex);
                    }
                    if (playingPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent;
                        pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    playingPlaylist = false;
                    if (audioService != null
                            && playlist != null) {
                        Playlist serviceList;
                        serviceList = audioService.getPlaylist();
                        playingPlaylist = playlist.isSameAs(serviceList)
                                && playlist.isCurrentIndex(menuIndex);
                    }
                    if (playingPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Rewind restarts the current track through the service; for any row the cached
                // progress for its uri is reset to 0 when the cache service is bound, and the list
                // is redrawn if anything changed.
                case 18:
                    if (audioService != null
                            && playlist != null) {
                        boolean changed;
                        changed = false;
                        Playlist serviceList;
                        serviceList = audioService.getPlaylist();
                        playingPlaylist = playlist.isSameAs(serviceList)
                                && playlist.isCurrentIndex(menuIndex);
                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Queues a download of a downloadable, non-live item without autoplay, directly
                // through the bound cache service or by starting AudioCacheService with a DOWNLOAD
                // intent when it is not bound.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.AlteZo.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without it the request is ignored.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file for the row's uri, starting AudioCacheService with a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.AlteZo.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }

                    break;
                // Downloads the track and plays it when done: a PendingIntent wrapping a PLAY
                // intent with track index, player type, playlist id, manager prefix, title and a
                // second PendingIntent that reloads the playlist file is handed to the cache
                // service as the autoplay action.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int requestId;
                            String entityTitle;
                            requestId = IdGenerator.next();

                            final Playlist localPlaylist;
                            localPlaylist = playlist;
                            entityTitle = audioItem.title;
                            playIntent = new Intent(
                                    "com.AlteZo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", menuIndex);
                            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                            if (localPlaylist != null) {
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID",
                                        localPlaylist.id);
                            }
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio181765_PlaylistManager.getPrefix());

                            if (entityTitle != null
                                    && !entityTitle.isEmpty()) {
                                playIntent.putExtra("com.AlteZo.extra.TITLE",
                                        entityTitle);
                            }
                            Intent loadIntent;
                            loadIntent = Radio181765_PlaylistManager.loadIntent(this,
                                    "Radio181765_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(); with flags 0, asking for one whose request code
                            // and intent match an existing one returns that existing PendingIntent
                            // with its old extras.
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.next(),
                                            loadIntent, 0));

                            final PendingIntent playPendingIntent;
                            playPendingIntent = PendingIntent.getService(this,
                                    requestId, playIntent, 0);
                            // A null PendingIntent shows the unable-to-start toast instead of
                            // downloading.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false, true,
                                            playPendingIntent);
                                } else {
                                    Intent cacheServiceIntent;
                                    cacheServiceIntent = new Intent(
                                            "com.AlteZo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent
                                            .putExtra("com.AlteZo.extra.FROM_URI",
                                                    audioItem.uri);
                                    cacheServiceIntent
                                            .putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra(
                                            "com.AlteZo.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        duration).show();
                            }
                        }
                    }
                    break;
                // Sound requests first need write-settings access on API 23 and above; without it
                // the system screen is opened and the flow resumes in onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, menuIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, menuIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, menuIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                // The app-name fallback replaces a result equal to listening_to
                                // with an empty argument, which is what buildListeningText returns
                                // for an item with neither title nor uri.
                                if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * If the menu item does not exist yet, refreshAnimating stays true so onCreateOptionsMenu
     * starts the animation once the item is created; otherwise the flag is cleared because the
     * animation has begun.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        refreshAnimating = refreshMenuItem == null;
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Shared preference file com.AlteZo.AudioActivity holds the shuffle and repeat choices; the
     * list position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        Context ctx;
        ctx = this;
        return ctx.getSharedPreferences(
                "com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: stored PLAYLIST_MODE, then the playlist's mode, then the service's, and
     * SEQUENTIAL last. valueOf throws IllegalArgumentException if the stored name is not a
     * ShuffleMode constant.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                playlistMode = ShuffleMode.valueOf(modeName);
            }
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences;
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int topPosition;
            topPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }
    }

    /**
     * Saves the first completely visible row, 0 when no row is fully visible, together with the
     * playlist's player state and current index. Runs in onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topPosition;
            topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }
            SharedPreferences preferences;
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager gets a freshly built playlist as its current one plus the four resource array
     * ids and the file name; SAVE_AFTER_EXPANDING asks it to write the result. The expanded list
     * returns through the PLAYLIST_EXPANDED broadcast, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.AlteZo.Radio181765.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio181765_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181765/radio_playlist_2";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass()
                .getName();
        Radio181765_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181765_track_files);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181765_track_titles);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181765_track_descriptions);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181765_track_types);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181765_playlist.json");
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * True only when both the service and playlist exist and the service's playlist isSameAs this
     * one; controls use it to choose between driving the service and moving the local cursor.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null
                && playlist != null) {
            Playlist serviceList;
            serviceList = audioService.getPlaylist();
            playing = playlist.isSameAs(serviceList);
        }

        return playing;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT
                >= 23) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code 50 is the return from the write-settings screen. Access is read back through
     * canWriteSettings rather than the result code; if granted and a request is pending the chain
     * continues to the storage check, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            boolean canWrite;
            canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestType != -1
                        && pendingRequestId != -1) {
                    checkStoragePermissionAndSet(pendingRequestType, pendingRequestId);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then restores
     * the saved scroll position. Autoplay follows the same rules as onServiceConnected; when
     * neither autoplay request is set the method returns before autoPlayOnStart is touched.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181765));
        } else {
            AudioListAdapter adapter;
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playingPlaylist;
            // An explicit autoplay track starts only if the service is stopped or paused on
            // another playlist, and is consumed either way.
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Runs only while the service holds this playlist. The title comes from the service only while
     * titleText has not been found; during playback a progressUpdater run is scheduled one second
     * later.
     */
    private void updateNowPlaying() {
        if (audioService != null
                && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position;
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Passing isPlaying as force shows pause only during playback.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves the playlist handed to it through setCurrentPlaylist, which is set just
     * before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.AlteZo.Radio181765.PlaylistManager.action.SAVE", null,
                this, Radio181765_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181765_playlist.json");
        Radio181765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so refreshPlaylistView can restore it later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache reconciliation,
     * unbinds from the service and unregisters the three receivers, so no broadcast reaches the
     * screen while stopped; titleText and seekBar are dropped to be looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio181765_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only serviceBinding is set also undoes a connection that has not
        // completed.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * For expandable playlists the manager's last status picks the refresh on return: EXPANDED
     * expands again and SAVED reloads the file with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus playlistStatus;

        if (playlistExpandable) {
            AdLoader.refresh();
            playlistStatus = Radio181765_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(
                        24L * 60L * 60L * 1000L);
            }
        }
    }

    /**
     * -1 means no toolbar swatch, so the controls background is left unchanged; the theme color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryToolbarColor,
                                        int newThemeColor) {
        LinearLayout layout;
        if (primaryToolbarColor != -1) {
            toolbarSwatchColor = primaryToolbarColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(newThemeColor);
    }

    /**
     * Binds with the START action unless a bind exists or is under way, then registers each
     * receiver only if onStop has cleared it. updateNowPlaying runs at once in case the service is
     * already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;

        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            filter = new IntentFilter(
                    "com.AlteZo.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter(
                    "com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter(
                    "com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next drive the service only when it holds this playlist; otherwise they
     * move the local cursor and redraw the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v != null) {
            int vId;
            vId = v.getId();

            serviceIntent = null;
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getPlaylistMode.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF, with a toast for each step.
                switch (playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts; registered in
     * onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean changeService;

            action = intent.getAction();
            if ("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // changeService is decided before the playlist field is replaced: the service
                // receives the new list only if it has none or was holding the old one.
                changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                repeatMode = RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist;
                loadedPlaylist = Radio181765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list always starts with repeat OFF and the stored shuffle mode.
                    // It is then synced into the service, shown, written back to file, and the
                    // paused blink restored as in onServiceConnected.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null
                            && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, expand
                expandPlaylist();
            } else if ("com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load but without the save, since the expand request
                // already set SAVE_AFTER_EXPANDING; the refresh animation ends even if no playlist
                // came back.
                changeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                repeatMode = RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist;
                expandedPlaylist = Radio181765_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (changeService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.AlteZo.Radio181765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.AlteZo.Radio181765.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                // Only ERROR_EXPANDING stops the refresh animation; valueOf throws if the STATUS
                // extra is not a PlaylistStatus name.
                statusString = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus trackStatus;
                    trackStatus = PlaylistStatus.valueOf(statusString);
                    switch (trackStatus) {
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

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * player, returning whether any entry changed so onPostExecute can redraw the list.
     * isCancelled is checked before each row.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute, since the task reads the playlist and both services
         * through it.
         */
        Radio181765 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist;
            playlist = activity.playlist;
            boolean changed;
            changed = false;
            int length;
            AudioItem playlistItem;
            AudioItem currentItem;
            CacheItem cacheItem;

            if (playlist != null
                    && activity.audioCacheService != null) {
                boolean cacheAvailable;
                cacheAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed;
                downloadAllowed = NetworkState.isDownloadAllowed();

                // With a service, the current item is taken only when the service holds this
                // playlist; otherwise AudioItem.empty() is compared against each row.
                if (activity.audioService != null) {
                    boolean currentIsPlaylist;
                    currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentIsPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String unlinkedUri;
                            unlinkedUri = playlistItem.uri;
                            boolean isCurrentItem;
                            isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(unlinkedUri)) {
                                // clear unlinked entries
                                cacheItem = activity.audioCacheService.getCacheItem(unlinkedUri);
                                // A saved entry whose file is gone, or for which caching is not
                                // allowed, loses its saved mark. A downloaded entry becomes saved
                                // when its file exists and is reset to NONE otherwise; both count
                                // as a change.
                                if (cacheItem.saved) {
                                    boolean linked;
                                    linked = cacheAvailable
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!linked) {
                                        activity.audioCacheService.setItemSaved(
                                                unlinkedUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.State.DOWNLOADED) {
                                    boolean linked;
                                    linked = cacheAvailable
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (linked) {
                                        activity.audioCacheService.setItemSaved(
                                                unlinkedUri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                unlinkedUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State itemState;
                                itemState = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed and
                                // the item is a downloadable non-live track. An entry marked
                                // PLAYING or STREAMING that is not the service's current item on
                                // this playlist is set to STOPPED.
                                if (downloadAllowed
                                        && itemState == CacheItem.State.QUEUED) {
                                    if (playlistItem.isDownloadable()
                                            && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                                playlistItem.uri);
                                    }
                                } else if ((itemState == CacheItem.State.PLAYING
                                        || itemState
                                        == CacheItem.State.STREAMING)
                                        && (!currentIsPlaylist
                                        || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(
                                            unlinkedUri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row then gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped service leaves its state
                            // alone.
                            if (currentIsPlaylist
                                    && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(unlinkedUri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(unlinkedUri,
                                                CacheItem.State.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(unlinkedUri,
                                            CacheItem.State.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, and play states
                    // are not touched.
                    length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String unlinkedUri;
                            unlinkedUri = playlistItem.uri;
                            if (activity.audioCacheService.isCached(unlinkedUri)) {
                                // clear unlinked entries
                                cacheItem = activity.audioCacheService.getCacheItem(unlinkedUri);
                                if (cacheItem.saved) {
                                    boolean linked;
                                    linked = cacheAvailable
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (!linked) {
                                        activity.audioCacheService.setItemSaved(
                                                unlinkedUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.State.DOWNLOADED) {
                                    boolean linked;
                                    linked = cacheAvailable
                                            && activity.isCachedFileAvailable(cacheItem.path);
                                    if (linked) {
                                        activity.audioCacheService.setItemSaved(
                                                unlinkedUri,
                                                true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                unlinkedUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        /**
         * Redraws the list only if the pass changed something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean didSomething;
            didSomething = (Boolean) result;
            if (!isCancelled()
                    && didSomething
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
