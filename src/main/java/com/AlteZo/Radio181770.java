/*
 * An Android screen that lists the tracks of one radio playlist, drives playback through a bound
 * AudioService, and keeps the play, pause and stop controls, the track title and the elapsed time
 * in step with that service. The playlist is either built from resource arrays or loaded and
 * expanded by Radio181770_PlaylistManager. Results come back as local broadcasts that replace the
 * playlist field and hand it to the service. The service and the playlist can become ready in
 * either order, so both the bind callback and refreshPlaylistView check the pending auto-play
 * request. Context-menu actions use settings and storage permissions, then ask SetRingtoneService
 * to install a track as a ringtone, notification or alarm sound. They also share a track, show its
 * tags or stream status in a dialog, and manage cached downloads.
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
 * Besides being the activity, it receives clicks on the transport buttons through onClick, and
 * receives row taps and row context-menu requests from AudioListAdapter through onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio181770 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
    private static boolean firstRun = true;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone, notification or alarm save after the user returns.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Holds -1 until onCreate resolves the app name resource through ThemeResolver. The name is
     * used as the default share text when a track yields no text of its own.
     */
    int fallbackNameRes = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The sound save waiting on a permission: 1 for ringtone, 2 for notification, 3 for alarm,
     * matching the context-menu group ids. Each is -1 when nothing is pending, and both are reset
     * together once the request is settled.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra. Once the service and
     * the playlist are both ready it is played at most once, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared after the
     * first chance to start track 0, so reconnects and reloads do not restart playback.
     */
    private boolean shouldAutoPlay;
    /**
     * Whether the playlist comes from the playlist manager (load or expand) instead of being built
     * directly from resources. It is saved across recreation and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private static final int DIALOG_TRACK_INFO = 2;
    private View trackInfoView;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The fields from trackInfoScrollY through trackInfoDescription feed the track info dialog in
     * onPrepareDialog. They are written to the saved state so a dialog that was open survives
     * recreation with its text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog. It is parcelled on save,
     * and a non-null value on restore tells onCreate that a fetch was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The background fetch for pendingItem, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The stream URI whose status request last failed with a bad-HTML error. It is volatile
     * because it is written from the stream-info error callback and read in isNewBadHtml, so a
     * later request sees the write.
     */
    volatile String lastBadHtml;
    /**
     * Set true while the activity hands off a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no-track string in the broadcast handlers.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the message instead of
     * queuing several.
     */
    private Toast toast = null;

    /**
     * Both colours are placeholders until applyThemeColor replaces them from the toolbar theme or
     * the swatch callback.
     */
    private int accentColor = (int) 0xdfffffff;

    private int secondaryColor = (int) 0xdfffffff;
    private int toolbarColor;
    /**
     * The control views are looked up lazily and can be nulled to force a fresh lookup. onStop and
     * playTrack null trackTitleView so that the next UI update rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cleared whenever the cache service disconnects.
     */
    private AudioCacheBinding pendingCacheOperation;
    /**
     * serviceBound is true between connect and disconnect. bindPending covers the gap between
     * bindService and the callback, so onStart does not bind twice. onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Feature switches that decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The current phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts onto the thread that constructs the activity. The
     * dialog work from the fetch callbacks is routed through it.
     */
    private final Handler handler = new Handler();
    /**
     * Handle binding to the service used for playing audio.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance. get() can yield null, which
            // is why every later use tests audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            /*
             * Update UI for any current track.
             */
            isTimeTextEnabled();
            // Brings the title, time and buttons up to date for whatever the service is already
            // playing, for example after returning to this screen mid-track.
            updateNowPlayingUi();
            // A track paused in our own queue resumes the blinking time display, the same as a
            // Paused broadcast would.
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // is the same as ours, the activity adopts the service's instance so the current index
            // and player state are shared. If the service holds nothing, ours is handed over. A
            // different non-empty service playlist is left alone.
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Computed after the reconciliation above, so an adopted or newly handed-over
                // playlist counts as the same.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A requested track wins over the generic auto-play. Because && binds tighter than
                // ||, the test reads "stopped, or paused on a different playlist". A service
                // paused on this same playlist therefore keeps its paused track instead of
                // jumping.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later reconnect
                    // cannot replay the request.
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Handle binding to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Points the cache service at its working file first, then merges this screen's saved
            // cache records into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181770_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheOperation = null;
            isCachingEnabled();
        }
    };

    /**
     * Builds the share and now-playing sentence. For example, title "Song" with album "A" and year
     * "1999" gives "Song (A, 1999)", and a remote item adds " " plus its URI. With no title the
     * URI alone is used. A null item, or one with neither title nor URI, yields the template
     * filled with an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) &&
                    (trackTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                nowPlaying = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if ((url != null) &&
                        (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result is always the listening_to template. Callers spot the empty case by comparing
        // against the template formatted with "".
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted. The permission itself is rechecked, since the user may
        // leave the settings screen either way.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST: {
                if (canWriteSettings()) {
                    if ((pendingSoundType != -1) &&
                            (pendingItemIndex != -1)) {
                        // Resumes the save that requestSettingsPermission deferred, using the
                        // remembered type and row. On denial both are reset so a later request
                        // starts clean.
                        saveSoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play, pause and stop send intents to the bound service's own actions and do nothing
            // before the service connects.
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands our playlist to the service, so the index sent below
                        // refers to this list. Without a playlist the index defaults to 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service is playing our queue, previous and next are sent to it.
                    // Otherwise only the local cursor moves and the rows are redrawn, with no
                    // playback started.
                    if (isQueueActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isQueueActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
                    // shuffle off.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                    // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the row index as the menu item id and the action as the
        // group id. An id of -1 carries no row and is passed to the superclass.
        int rowIndex = item.getItemId();
        if (rowIndex != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 save the row as a ringtone, notification or alarm sound.
                    // Without write-settings access the row and type are parked and the user is
                    // sent to the system screen first.
                    if (ringtoneEnabled) {
                        /*
                         * Save selected item as ringtone.
                         */
                        if (canWriteSettings()) {
                            saveSoundWithPermission(1, rowIndex);
                        } else {
                            requestSettingsPermission(1, rowIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        /*
                         * Save selected item as notification sound.
                         */
                        if (canWriteSettings()) {
                            saveSoundWithPermission(2, rowIndex);
                        } else {
                            requestSettingsPermission(2, rowIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        /*
                         * Save selected item as alarm sound.
                         */
                        if (canWriteSettings()) {
                            saveSoundWithPermission(3, rowIndex);
                        } else {
                            requestSettingsPermission(3, rowIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        /*
                         * Share track.
                         */
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(rowIndex);
                            if (selectedItem != null) {
                                String nowPlaying = getNowPlayingText(selectedItem);
                                // If the item produced only the empty template, the app name
                                // stands in, so the shared text is never just "listening to".
                                if (nowPlaying.equals(getString(R.string.listening_to, ""))) {
                                    String defaultText = ThemeResolver.getAppName(this, fallbackNameRes);
                                    nowPlaying = getString(R.string.listening_to, defaultText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    /*
                     * Display track information.
                     */
                    if (playlist != null) {
                        AudioItem itemToDisplay = playlist.getItem(rowIndex);
                        if (itemToDisplay != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // starts the actual fetch for pendingItem.
                            pendingItem = itemToDisplay;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            /*
                             * Have the file caching service download the file and start the service
                             * that plays it when the download is finished.
                             */
                            int requestCode = IdGenerator.next();
                            Playlist playlistToPlay = playlist;
                            String nowPlayingTitle = selectedItem.title;

                            // The play intent is prepared now and fired by the cache service after
                            // the download. It carries the row, playlist id, manager prefix,
                            // optional title, and a PendingIntent that reloads the playlist file
                            // so the service can rebuild the queue.
                            Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", rowIndex);
                            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                            if (playlistToPlay != null) {
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", playlistToPlay.id);
                            }
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181770_PlaylistManager.getActionPrefix());
                            if ((nowPlayingTitle != null) && (!nowPlayingTitle.isEmpty())) {
                                playIntent.putExtra("com.AlteZo.extra.TITLE", nowPlayingTitle);
                            }
                            Intent loadIntent = Radio181770_PlaylistManager.createLoadIntent(this, "Radio181770_playlist.json");
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly.
                                // Otherwise the service is started with an intent carrying the
                                // same URI, auto-play flag and play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(rowIndex);
                        // Queues a plain download with no playback afterwards, again skipping live
                        // streams.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            /*
                             * Queue the file for download in the file caching service.
                             */
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service and does nothing without it.
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(rowIndex);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15: {
                    /*
                     * Start playback using the specified audio item.
                     */
                    playTrack(rowIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    /*
                     * Pause playback for the specified audio item.
                     */
                    if (audioService != null) {
                        boolean sendPauseIntent = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                // Pause is sent only when the service is playing this playlist and
                                // the row is its current track. Pausing from another row's menu
                                // does nothing.
                                sendPauseIntent = playlist.isCurrentIndex(rowIndex);
                            }
                        }

                        if (sendPauseIntent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                    /*
                     * Stop playback for the specified audio item.
                     */
                    AudioService service = audioService;
                    if (service != null) {
                        boolean sendStopIntent = false;
                        if (playlist != null) {
                            Playlist servicePlaylist = service.getPlaylist();
                            if (playlist.isSameAs(servicePlaylist)) {
                                // Same rule as pause: only the current row of our own queue can
                                // stop the player.
                                sendStopIntent = playlist.isCurrentIndex(rowIndex);
                            }
                        }
                        if (sendStopIntent) {
                            service.playerType = 3;
                            service.setAutoPlay(false);
                            startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                        }
                    }
                    break;
                case 18: {
                    /*
                     * Reset the playback position of the specified audio item.
                     */
                    boolean changedPlaybackPosition = false;
                    // This local shadows the field of the same name for the rest of the case.
                    AudioService audioService = this.audioService;
                    if (audioService != null && playlist != null) {
                        boolean sendStopIntent = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // On the current row of our queue the player rewinds and the cached
                        // progress is zeroed. On any other row only the cached progress is zeroed,
                        // and only when the cache service is bound. The rows are redrawn only if
                        // something changed.
                        if (playlist.isSameAs(servicePlaylist)) {
                            sendStopIntent = playlist.isCurrentIndex(rowIndex);
                        }
                        if (sendStopIntent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (this.audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                            }
                            changedPlaybackPosition = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
                            changedPlaybackPosition = true;
                        }

                        if (changedPlaybackPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    /*
                     * Delete the specified audio item from the cache.
                     */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or starts the service
                                // with a DELETE intent when it is not bound.
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the item as handled, even when its own checks made it
            // do nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Local broadcasts from the audio, ringtone and playlist-manager services are received
        // through this manager, registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181770_activity_title);

        // Swaps the stub for the radio controls layout. -1 (View.NO_ID) lets the inflated root
        // keep its own id. The buttons are looked up after this because they live in that layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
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

        // The list must exist before any playlist is built below, since refreshPlaylistView and
        // playTrack read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1) {
            fallbackNameRes = ThemeResolver.getAppNameResId(this);
        }

        boolean restartingActivity = false;

        // Restores the dialog, status and refresh state written by onSaveInstanceState, using the
        // same keys. A parcelled pendingItem marks an info fetch that was interrupted by
        // recreation.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restartingActivity = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh start that did not come from a notification.
        // Recreation and notification taps leave the player as it is.
        shouldAutoPlay = ((savedState == null) &&
                (!fromNotification));

        // If the manager is idle, the playlist is either requested from it or built here. If it is
        // busy, this screen waits for its broadcast and only restarts the spinner when an
        // expansion is running.
        if (!Radio181770_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181770_track_types, R.array.Radio181770_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start allows a saved file up to 86,400,000 ms (24 hours) old. Reopening
                // with the info dialog shown or a fetch pending passes 0 instead.
                boolean expanded = !showingTrackInfo;
                expanded = (expanded &&
                        (!restartingActivity));
                long maxAge = expanded ? 86400000L : 0;

                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays, with
                // repeat off and the shuffle mode taken from getPlaylistMode, then shown at once.
                String playlistFilename = "Radio181770/radio_playlist_24";
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = playlistFilename;
                playlistBuilder = playlistBuilder.withResources(this, R.array.Radio181770_track_files, R.array.Radio181770_track_titles, R.array.Radio181770_track_descriptions, R.array.Radio181770_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedState == null) {
                // Only on a fresh start. After recreation the restored flags are kept as they
                // were.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio181770_track_types, R.array.Radio181770_track_files);
            }
            if (Radio181770_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when a default display exists.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the control colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the fetch and discards the managed dialog, so the
                // next showDialog builds a fresh one. This happens only when a fetch is tracked.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share entry is pinned to the toolbar with its icon. Otherwise it is
        // dropped from the menu.
        if (shareActionEnabled) {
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

        // The refresh entry exists only for expandable playlists. If a refresh was requested
        // before the menu existed, the animation is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            boolean refreshing = startProgressWhenReady;
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel and clear any background track info retrieval
         * since its result will no longer have an active place to go.
         */
        if (infoTask != null) {
            // The result would have no screen to go to, so the fetch is cancelled and the
            // references are dropped.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, so the list can return to it when the
                // rebuilt playlist arrives, then asks the manager to expand again.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
            /*
             * Share the now playing text of the player, or else the current track of the playlist.
             */
                String trackText = "";
                // While the service is active its own now-playing text is preferred. The no-track
                // placeholder is skipped, and remote items get their URI appended.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text is replaced by the app name in the listening_to template.
                if (trackText.length() == 0) {
                    String defaultText = ThemeResolver.getAppName(this, fallbackNameRes);
                    trackText = getString(R.string.listening_to, defaultText);
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(sharingIntent);
                processed = true;

                break;
            }
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and player state for the next
        // restoreScrollPosition.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each tag section has a heading, a divider and a text view. All three are shown
                // when the value is non-empty and hidden otherwise, so empty tags take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    } else {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    } else {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    } else {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    } else {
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
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out.
                                // Before layout the scroll view has no range and scrollTo would
                                // have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            }
            case DIALOG_PROGRESS: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams query their status page unless the same URI failed last time. A
                    // repeated failure shows the stream with an empty status without contacting
                    // the network again.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                                @Override
                                public final void onError(String html, int errorType) {
                                    // Error codes -3 and -1 record this URI as failing, so the
                                    // next request for it takes the empty-status path.
                                    boolean isBadHtml = errorType == -3 || errorType == -1;
                                    if (isBadHtml) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                }

                                @Override
                                public final void onLoaded(ShoutcastStatus status) {
                                    showShoutcastInfo(audioItem, status);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showShoutcastInfo(audioItem, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo tags) {
                                // The tags, when the file has them; no shoutcast text, and the
                                // description is the item's.
                                String title = tags != null ? tags.title : null;
                                // Missing tags give a null title and empty artist, album and year.
                                // There is never any shoutcast text for files, and the description
                                // always comes from the item.
                                String artist = tags != null ? tags.artist : "", album = tags != null ? tags.album : "";
                                String year = tags != null ? tags.year : "", shoutcast = "", description = audioItem.description;
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);

                                // An untagged or blank title falls back to the playlist item's
                                // title.
                                trackInfoTitle = (title != null) && (title.length() > 0) ? title : audioItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = shoutcast;
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String audioUri = audioItem.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "Radio181770" and URI "a.mp3" open "Radio181770/a.mp3"; a
                                // null or empty folder leaves the URI as it is.
                                String prefix = playlist != null ? playlist.folder : null;
                                if ((prefix != null) &&
                                        !"".equals(prefix)) {
                                    audioUri = prefix + "/" + audioUri;
                                }
                                AssetFileDescriptor assetFD = getAssets().openFd(audioUri);
                                assetTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // If the asset cannot be opened, the dialog still appears,
                                    // showing the item's own title and description.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            setStreamTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(callback);
                            infoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Nothing to fetch, for example a spinner restored after its item was
                        // cleared. The dialog is removed in a posted step, after the current
                        // prepare call finishes.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type that saveSoundWithPermission passed along. Once the
        // storage grant arrives, the parked row is installed as that type.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The parked request is cleared whatever the outcome, so a denial does not leave a stale
        // row behind.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable list, the manager's status decides what happens: an expanded
        // list is expanded again, and a saved one is reloaded if it is no more than a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed off. onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, so reopening it lands at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start, so a preference change made elsewhere takes effect when
        // returning.
        playerType = PodcastPreferences.getPlayerType(this);

        /*
         * Bind to the audio service.
         */
        if (!serviceBound && !bindPending) {
            // The flag blocks a second bindService before the connection callback arrives.
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindPending = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start. onStop unregisters and nulls them,
        // which lets the next onStart register fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.AlteZo.Radio181770.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Has an effect only when the service is already connected, for example on a restart
        // within the same bound session. Otherwise onServiceConnected performs the update.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        /*
         * Save the playlist if it's been expanded and not saved since then.
         */
        if (playlistExpandable) {
            // The current playlist is written back unless the manager is already saving or
            // expanding. An expansion saves by itself.
            if (!Radio181770_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        /*
         * Unbind from the service we use for playing audio.
         */
        if (serviceBound || bindPending) {
            // Unbinding also happens when a bind is still pending, so the connection is never left
            // registered while stopped.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views forces a fresh lookup. A null trackTitleView also makes
        // updateNowPlayingUi rewrite the title on return.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fixed switches for this screen: the seek bar is off, the time text and now-playing text are
     * on, caching is off, and repeat defaults to OFF. getRepeatMode is applied to every playlist
     * the manager delivers.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Called with a stream URI. It is true when the URI is non-null and differs from the last one
     * whose status request failed.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) &&
                (!html.equals(lastBadHtml)));
    }

    /**
     * A cache record counts as present only when the cache service is bound, the name is
     * non-empty, and the resolved file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to read the saved JSON playlist no older than maxAge. The answer comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.AlteZo.Radio181770.PlaylistManager.action.LOAD", null, this, Radio181770_PlaylistManager.class);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181770_playlist.json");
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context-menu listener.
        // Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181770));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // This check runs here and in onServiceConnected because the playlist and the service can
        // become ready in either order. Whichever comes second starts the pending playback.
        // Without a bound service nothing is cleared, so the request waits for the connection.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request this returns early and leaves shouldAutoPlay false.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A preferences file shared by name, holding the shuffle and repeat choices.
        return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to both our playlist and the service's (which may be the same object), then
     * persists its name under PLAYLIST_MODE. The toast appears only when a message is given; the
     * menu entries pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, our playlist gets the field, and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreScrollPosition() {
        // Uses the activity's own preferences. Position 0 is used when nothing has been saved yet.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        LinearLayoutManager lm = layoutManager;
        if (lm != null) {
            // -1 means no row is fully visible, for example a list scrolled midway through a tall
            // row. That case is stored as 0.
            int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // The player state and current index are stored beside the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.AlteZo.Radio181770.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181770_PlaylistManager.class);

        String playlistFilename = "Radio181770/radio_playlist_24";
        // Builds a playlist shell with the same key and modes used in onCreate, but without
        // resources. The local shadows the field, so the screen keeps its old list until
        // PLAYLIST_EXPANDED delivers the new one.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = playlistFilename;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist playlist = playlistBuilder.build();

        // The shell reaches the manager through its static current-playlist slot. The resource
        // arrays travel as ids, and the manager is told to save the result itself.
        Radio181770_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181770_track_files);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181770_track_titles);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181770_track_descriptions);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181770_track_types);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181770_playlist.json");
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        /*
         * Start the refresh animation.
         */
        startRefreshAnimation();
    }

    private boolean isQueueActive() {
        // True when the service is playing this playlist. Broadcast handling and the prev and next
        // buttons depend on it.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system sound settings needs a separate user grant. Earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestSettingsPermission(final int requestType, final int rowIndex) {
        pendingSoundType = requestType;
        pendingItemIndex = rowIndex;

        // Positive opens the system write-settings screen for this package, and the answer returns
        // to onActivityResult with request code 50. Negative, any other button and cancelling all
        // drop the parked request.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean hasPhoneService() {
        boolean phoneAvailable = true;

        // A device without a TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE
        // rules it out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private void saveSoundWithPermission(int soundType, int rowIndex) {
        // The request is parked first, because the permission paths finish asynchronously in
        // onRequestPermissionsResult.
        pendingSoundType = soundType;
        pendingItemIndex = rowIndex;

        String writeExternalStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, writeExternalStoragePermission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation is shown before asking. The sound type
            // doubles as the permission request code, so the callback knows which save to resume.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStoragePermission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String writeExternalStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                String[] permissions = new String[]{writeExternalStoragePermission};
                                ActivityCompat.requestPermissions(Radio181770.this, permissions, pendingSoundType);
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{writeExternalStoragePermission};
                ActivityCompat.requestPermissions(this, permissions, soundType);
                // The early return leaves the request parked for onRequestPermissionsResult.
                return;
            }
        } else {
            // With storage access already granted, the type maps straight to a RingtoneManager
            // constant. For example, group 2 becomes TYPE_NOTIFICATION.
            switch (soundType) {
                case 1: {
                    setAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The shuffle mode is taken from our playlist first, then from the service, and finally
        // defaults to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void showToast(String text) {
        if (text != null &&
                text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int primarySwatchColor) {
        // -1 means the colour should come from the text colour of the toolbar theme. If the theme
        // attribute is absent, accentColor keeps its previous value.
        if (primarySwatchColor == -1) {
            int r = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (r != 0) {
                Context themeSwatch = ThemeUtils.getThemedContext(this, r);
                int themePrimaryColor = ThemeUtils.getTextColor(themeSwatch);
                primarySwatchColor = themePrimaryColor;
                accentColor = primarySwatchColor;
            }
        } else {
            accentColor = primarySwatchColor;
        }

        // secondaryColor starts as the accent colour and is replaced by the toolbar swatch's
        // secondary colour when a toolbar theme exists. The controls below are tinted with
        // accentColor.
        secondaryColor = accentColor;
        int toolbarStyle = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context swatch = ThemeUtils.getThemedContext(this, toolbarStyle);
            int prominentColor = ThemeUtils.getSecondaryColor(swatch, accentColor);
            secondaryColor = prominentColor;
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int rowIndex, int soundType) {
        // The checks run in order: external storage mounted, playlist present, valid row, not a
        // live stream, and a phone for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(rowIndex)) {
                    audioItem = playlist.getItem(rowIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            // The work happens in SetRingtoneService, which is given the item, the
                            // playlist folder for locating the file, and the RingtoneManager type.
                            // Its outcome arrives as a broadcast that SetRingtoneReceiver
                            // receives.
                            Intent saveIntent = new Intent(this, SetRingtoneService.class);
                            saveIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            saveIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            saveIntent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(saveIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int typeNameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeNameRes);
    }

    private void setStreamTrackInfo(AudioItem trackInfo, ShoutcastStatus status) {
        String trackInfoText;
        if ((status != null) &&
                (status != ShoutcastStatus.empty())) {
            String lineEnding = System.getProperty("line.separator");
            String shoutcastTrack = status.getSongTitle();
            // A stream with a current song shows the station title, a blank line, then the song.
            // An empty song title leaves just the station title.
            trackInfoTitle = shoutcastTrack.length() > 0 ? trackInfo.title + lineEnding + lineEnding + shoutcastTrack : trackInfo.title;

            // A streamStatus of 0 is shown as offline and any other value as online. The listener
            // counts and bitrate follow on separate lines.
            String format = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            format += lineEnding;

            format += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
            format += lineEnding;

            format += getString(R.string.metadata_peak_listeners, status.peakListeners);
            format += lineEnding;

            format += getString(R.string.metadata_max_listeners, status.maxListeners);
            format += lineEnding;

            format += getString(R.string.metadata_bitrate, status.bitrate);

            trackInfoText = format;
        } else {
            trackInfoTitle = trackInfo.title;
            trackInfoText = "";
        }
        trackInfoShoutcast = trackInfoText;
        // Artist, album and year are blanked so onPrepareDialog hides their sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    private void showShoutcastInfo(final AudioItem audioItem, final ShoutcastStatus status) {
        // Cleared at once so onSaveInstanceState no longer records an unfinished fetch.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog swap is posted to the handler's looper, because this runs from the stream
            // task's callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The playlist cursor moves even when playback cannot start, so the list highlights
            // the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter. Without an adapter, or a row there, nothing is
            // played.
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes updateNowPlayingUi write the new title.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected refreshes the UI once connected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void updateNowPlayingUi() {
        // Acts only when the service is playing our queue, so another playlist's playback never
        // writes into these controls.
        if (audioService != null && isQueueActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                // A position of -1 is shown as "0:00". Otherwise the position is formatted by
                // TimeFormatter, and the ticker is scheduled one second out while playing.
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when the player is playing our queue. In every other case play
        // is shown and pause is hidden.
        boolean showingPause = playing && (isQueueActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup, so the text is saved and restored even when the view
        // does not exist.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Stopping the blink leaves the time visible, whatever phase the toggle was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Brings a playlist in line with the playlist and current track held by the audio service.
     */
    private void loadPlaylistWithCurrentAudioService(Playlist newPlaylist) {
        // The service keeps its playlist instance unless newPlaylist is the same playlist. In that
        // case the new instance takes over the service's current track and player state before
        // being handed to the service. When the service has no playlist, newPlaylist is handed
        // over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URI, and -1 results when it is not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is invalid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot. The intent
        // only names the file, and completion comes back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.AlteZo.Radio181770.PlaylistManager.action.SAVE", null, this, Radio181770_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181770_playlist.json");
        Radio181770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ticks once a second while the service is playing and stops rescheduling as soon as it is
     * not. It drives the seek bar when one exists, and otherwise only the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeTextEnabled();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeText = TimeFormatter.format(seekPosition);
                        setTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible. The tick timing is set by
     * BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A swatch colour of -1 leaves the control bar background unchanged. The text colour is
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (radioControls != null) {
                radioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int rowIndex) {
        // Negative rows come from taps that have no valid position and are ignored.
        if (rowIndex < 0) {
            return;
        }

        playTrack(rowIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int rowIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(rowIndex)) {
                AudioItem audioItem = playlist.getItem(rowIndex);
                if (audioItem != null) {
                    // The track info entry is offered only for rows with an item. Rows without one
                    // get the generic title.
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry is offered only on devices with a phone, matching the
                    // check in setAsSound.
                    if (hasPhoneService()) {
                        contextMenu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    contextMenu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing our playlist, so another
            // screen's playback cannot change these controls.
            if (!isQueueActive()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant for valueOf to succeed.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.AlteZo.extra.STATE"));
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // On stop the title is blanked, except when it already shows the no-track
                    // text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so the list reflects the new
                // playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position counts as 0.
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    isTimeTextEnabled();
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // player is stopped, unless the title shows the no-track string.
                if ((title == null) ||
                        title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    /*
                     * While the player is stopped, clear the title unless it shows the no track text.
                     */
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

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
            if ("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares against the old
                // playlist. It is true when the service has no playlist or is playing ours.
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromFile = Radio181770_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    // The loaded list takes over, with repeat reset to getRepeatMode's OFF and the
                    // current shuffle mode kept. It is aligned with the service's track, shown,
                    // and saved again.
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistWithCurrentAudioService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updateNowPlayingUi();
                    if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from resources by expansion.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlistFromFile = Radio181770_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null) {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    loadPlaylistWithCurrentAudioService(playlist);

                    refreshPlaylistView();

                    // The expanded list is handed to the service only when the service was idle or
                    // playing our previous list. The manager saved it already, so no save is
                    // issued here.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner stops even when no playlist arrived.
                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING changes the
                    // UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records with the files on disk and the player, walking the
     * playlist off the main thread. It returns whether any record changed, and onPostExecute then
     * redraws the list. It reads the playlist and services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio181770 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] unusedParams) {
            Playlist activityPlaylist = activity.playlist;
            boolean anyChanged = false;
            if ((activityPlaylist != null) &&
                    (activity.audioCacheService != null)) {
                // Both network checks are read once, before the loop, and apply to every item.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean audioItemPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in, so no row
                    // matches as the one playing.
                    AudioItem playingAudioItem = audioItemPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    anyChanged = false;
                    // The loop checks for cancellation on each item, so onStop's cancel ends it
                    // between items.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            boolean audioItemPlayed = audioItem.isSameAs(playingAudioItem);
                            if (activity.audioCacheService.isCached(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                // A saved record is unsaved when storage is unavailable or its
                                // file is gone. A downloaded but unsaved record is marked saved
                                // when its file exists, and otherwise reset to NONE.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(cacheUri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(cacheUri, CacheItem.State.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.State cacheState = cacheItem.state;
                                // Queued items start downloading once downloads are allowed. A
                                // record left as PLAYING or STREAMING for a track that is no
                                // longer current becomes STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.State.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                        && (!audioItemPlaying || !audioItemPlayed)) {
                                    activity.audioCacheService.setItemState(cacheUri, CacheItem.State.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped with no change.
                            if (audioItemPlaying &&
                                    audioItemPlayed) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(cacheUri, activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(cacheUri, CacheItem.State.PAUSED);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the saved and downloaded records are checked
                    // against the disk.
                    int itemCount = activity.playlist.size();
                    anyChanged = false;
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheUri = audioItem.uri;
                            if (activity.audioCacheService.isCached(cacheUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(cacheUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(cacheUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(cacheUri, CacheItem.State.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onPostExecute(Object unusedResult) {
            // The result is the Boolean returned by doInBackground. A cancelled task does not
            // touch the list.
            Boolean anyChanged = (Boolean) unusedResult;
            if (!isCancelled()) {
                if (anyChanged &&
                        (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
