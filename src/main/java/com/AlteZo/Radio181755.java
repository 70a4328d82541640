/*
 * Shows a radio track list and drives playback through a bound AudioService, keeping the list, the
 * controls bar and the service's playlist in step. onCreate builds the playlist from resource
 * arrays or has Radio181755_PlaylistManager load or expand it, and the manager's broadcasts
 * install the result. onStart binds the service and registers local receivers, onStop saves,
 * unbinds and unregisters, and the connection callback shares the playlist and runs any pending
 * auto-play. Service broadcasts update the title, elapsed time, play/pause buttons and a blinking
 * display while paused. Context menu actions set ringtones after permission checks, share text,
 * fetch track info through tasks and start cache downloads.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio181755 extends AndromoActivity implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener, View.OnClickListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance uses the same helper; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.AndromoHelper sNavigationHelper = new AndromoActivity.AndromoHelper();
    /**
     * Set only from onToolbarSwatchReady when the swatch supplies a colour other than -1, then
     * painted onto the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text put in the track title view. setStatusText records it even when the view cannot be
     * found, so onSaveInstanceState can store it and onCreate can show it again. The receivers
     * compare it with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Null until the connection callback runs and again after onDestroy, so nearly every use
     * checks it first. onServiceDisconnected leaves it set and clears only audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by audioCacheServiceConnection; a null audioCacheService makes the context menu fall
     * back to sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean audioCacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a pass started for this screen does not outlive it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * The view inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved only while the dialog shows, reset to
     * 0 for each newly fetched track, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the info dialog displays. fillTrackInfo writes them, the
     * bundle carries them across recreation, and onPrepareDialog hides the section of any field
     * that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is saved under "GettingTrackInfo", and
     * onPrepareDialog reads it to choose and start the fetch task; showTrackInfo, cancellation and
     * onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch started by onPrepareDialog. Cancelling the progress dialog or destroying the activity
     * calls cancel(true) on it and drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The one stream URL for which shouldFetchMetadata refuses a fetch. Declared volatile, so a
     * write from any thread is seen by the UI thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads instead of building directly, whether onRestart reloads and whether
     * onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * start once the playlist and service are both ready, and is cleared after that attempt.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action; null before the menu exists or when needRefreshAction removed it.
     * startRefreshProgress and stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request for the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it. Saved in the bundle so a rotation during expansion keeps the
     * spinner.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set once the playlist is known to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing; its OK and cancel handlers reset it. onCreate
     * reads it back to load the playlist with a zero max age while the dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be the very instance the service holds, because the
     * connection callback adopts the service's copy when both are the same playlist.
     */
    private Playlist playlist;
    private StatusListener cacheStatusListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the app name resource used in the share fallback text.
     */
    int titleResId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification sound, alarm sound) kept across the
     * permission dialog, the system settings screen and the permission result; -1 means nothing
     * pending. pendingTrackIndex holds the track for the same request.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Packed ARGB colour for the control icons and texts; applyControlColor replaces it from the
     * theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding covers the gap between bindService and the callback, so onStart and
     * playTrack do not bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches that gate both the context menu entries and the handlers for them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Which state the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread whose Looper built it, the
     * main thread for an Android activity.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayFirstTrack and is cleared once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service; the result may be null, which is
            // why the code below checks audioService before using it.
            Radio181755.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio181755.this.audioServiceBound = true;
            Radio181755.hasTimeDisplay();
            // Refreshes the title, time and buttons now that the service state can be read.
            Radio181755.this.updatePlaybackViews();
            // Reconnecting to a service paused on this playlist resumes the blinking time display
            // that marks the paused state.
            if (Radio181755.this.audioService != null && Radio181755.this.isPlaylistActive()
                    && Radio181755.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio181755.startBlinking(Radio181755.this);
            }
            // Three cases: the service already holds a non-empty playlist that isSameAs the local
            // one, so the activity adopts the service's instance and points the adapter at it; the
            // service holds nothing or an empty list, so it is given the local playlist; or it
            // holds a different non-empty playlist, which is left playing untouched.
            if (Radio181755.this.playlist != null && Radio181755.this.audioService != null) {
                Playlist playlist = Radio181755.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio181755.this.playlist.isSameAs(playlist)) {
                        Radio181755.this.playlist = playlist;
                        Radio181755.this.audioService.playerType = 3;
                        Radio181755.this.audioService.setAutoPlay(Radio181755.isCacheEnabled());
                        Radio181755.isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Radio181755.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio181755.this.audioService.setPlaylist(Radio181755.this.playlist);
                    Radio181755.this.audioService.playerType = 3;
                    Radio181755.this.audioService.setAutoPlay(Radio181755.isCacheEnabled());
                }
                Radio181755.isCacheEnabled();
                // An explicit auto-play track wins over auto-playing the first track; both flags
                // are cleared so a later reconnect does not start playback again.
                if (Radio181755.this.autoPlayTrack >= 0) {
                    Radio181755.this.playTrack(Radio181755.this.autoPlayTrack);
                    Radio181755.clearAutoPlayTrack(Radio181755.this);
                    Radio181755.clearAutoPlayFirstTrack(Radio181755.this);
                    return;
                }
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist, so anything already playing is not interrupted. For example, a paused
                // service on this same playlist stays paused.
                if (Radio181755.this.autoPlayFirstTrack) {
                    boolean samePlaylist = Radio181755.this.playlist.isSameAs(Radio181755.this.audioService.getPlaylist());
                    if (Radio181755.this.audioService.isStopped()
                            || Radio181755.this.audioService.isPaused() && !samePlaylist) {
                        Radio181755.this.playTrack(0);
                    }
                    Radio181755.clearAutoPlayFirstTrack(Radio181755.this);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            Radio181755.this.audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is pointed at "audio_cache.dat" before
            // "Radio181755_cache.dat" is merged into it, so the merge lands in that current file.
            Radio181755.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio181755.this.audioCacheServiceBound = true;
            Radio181755.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio181755.this.audioCacheService.loadAndMerge("Radio181755_cache.dat");
            Radio181755.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio181755.this.audioCacheServiceBound = false;
            // Losing the cache service also drops the cache status listener.
            Radio181755.clearCacheStatusListener(Radio181755.this);
            Radio181755.isCacheEnabled();
        }
    };
    /**
     * Each tick flips the time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's layout space, so the controls bar does not shift while blinking; stopBlinking forces
     * it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio181755.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Radio181755.this.blinkVisible) {
                    view = Radio181755.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio181755.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio181755.this.blinkVisible = !Radio181755.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the service position once and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends on pause or stop and updatePlaybackViews starts it again.
     * A position of -1 means none is known and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio181755.this.audioService != null) {
                if (Radio181755.this.seekBar != null) {
                    int position = Radio181755.this.audioService.getPosition();
                    if (position != -1) {
                        Radio181755.this.seekBar.setProgress(position);
                        Radio181755.this.setTimeText(Radio181755.formatTime(position));
                    } else {
                        Radio181755.this.seekBar.setProgress(position);
                        Radio181755.this.setTimeText("0:00");
                    }
                    if (Radio181755.this.audioService.isPlaying()) {
                        Radio181755.this.seekBar.postDelayed(Radio181755.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost is scheduled on
                // the time view instead.
                Radio181755.hasTimeDisplay();
                int position = Radio181755.this.audioService.getPosition();
                if (position != -1) {
                    Radio181755.this.setTimeText(Radio181755.formatTime(position));
                } else {
                    Radio181755.this.setTimeText("0:00");
                }
                if (Radio181755.this.audioService.isPlaying()) {
                    Radio181755.this.timeCurrentView.postDelayed(Radio181755.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static helpers like this let inner classes clear a field; the returned value is the cleared
     * value, here null.
     */
    static StatusListener clearCacheStatusListener(Radio181755 radio) {
        radio.cacheStatusListener = null;
        return null;
    }

    // Builds "title (artist, album, year)", followed by the URI for shareable items.
    private String getShareText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URI, produces an empty
        // result.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // For example, with title "Song", artist "A" and year "1999", the result is
                    // "Song (A, 1999)". With only album "B" it is "Song (B)". With no title the
                    // URI alone is used. The result is wrapped in the listening_to string, or
                    // empty with neither title nor URI.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get their URI appended after a space; for example "Song (A)"
                // becomes "Song (A) " followed by the URI. Local items share only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Returning "" instead of the wrapped text lets callers substitute the app name version
        // when there is nothing to share.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Last step before setting a ringtone type. The request is stored first so the dialog
     * callbacks and onRequestPermissionsResult can finish it after the asynchronous permission
     * flow.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale is due, an explanation dialog comes first; its
            // positive button (-1) requests the permission with the stored code, while negative
            // (-2), any other button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                {
                                    Radio181755.clearPendingPermissionRequest(Radio181755.this);
                                    Radio181755.clearPendingTrackIndex(Radio181755.this);
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio181755.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio181755.this.pendingPermissionRequest);
                                return;
                            default:
                                {
                                    Radio181755.clearPendingPermissionRequest(Radio181755.this);
                                    Radio181755.clearPendingTrackIndex(Radio181755.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio181755.clearPendingPermissionRequest(Radio181755.this);
                        Radio181755.clearPendingTrackIndex(Radio181755.this);
                    }
                });
                return;
            }
            // No rationale needed, so the system dialog is requested directly;
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Already granted: request codes map to RingtoneManager types, 1 to ringtone (1), 2 to
        // notification (2) and 3 to alarm (4). Any other code does nothing.
        int ringtoneType;
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                ringtoneType = 2;
                setAsRingtone(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                setAsRingtone(trackIndex, ringtoneType);
                break;
            default:
                break;
        }
        // Cleared here because the request finished without waiting for a result.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file no older than maxAgeMillis. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.AlteZo.Radio181755.PlaylistManager.action.LOAD", null, this,
                Radio181755_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181755_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a fetch finishes, so the task and item are cleared first. The UI steps are
     * posted to the handler so they run on the main thread whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds a fresh one and onPrepareDialog starts a new fetch. The info fields
                    // are filled and the scroll reset before showDialog(2) so the dialog is
                    // prepared with the new track.
                    Radio181755.this.removeDialog(3);
                    Radio181755.fillTrackInfo(Radio181755.this, item, metadata);
                    Radio181755.resetTrackInfoScroll(Radio181755.this);
                    Radio181755.this.showingTrackInfo = true;
                    Radio181755.this.showDialog(2);
                    Radio181755.this.shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then stores the enum name under PLAYLIST_MODE where getShuffleMode reads it. Menu
     * callers pass null and get no toast.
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
     * The service is updated through setRepeatMode, the local playlist directly, and the mode name
     * is stored under REPEAT_MODE. Loaded playlists start from getDefaultRepeatMode instead.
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

    /**
     * Fills the dialog fields from the item and optional stream metadata. The metadata is compared
     * by identity with ShoutcastStatus.empty(), so only that exact instance counts as having no
     * data.
     */
    static void fillTrackInfo(Radio181755 radio, AudioItem item, ShoutcastStatus metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is placed after a blank line; for example item title "Radio
            // X" and song "Tune" give "Radio X", an empty line, then "Tune".
            radio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline from streamStatus (non-zero means online), current and
            // unique listeners, peak, maximum and bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(radio.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        radio.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so onPrepareDialog hides those sections instead of
        // showing values from an earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so each caller tells them apart by the which argument:
        // -1 for positive, -2 for negative.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing this activity's own playlist; otherwise play
     * shows. Buttons are looked up lazily, and GONE (8) versus VISIBLE (0) lets exactly one occupy
     * the slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    static boolean hasSeekBar() {
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is resolved through getFilePath
     * and checked on disk, which CacheStatusTask does on its background thread.
     */
    static boolean isCachedFilePresent(Radio181755 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null URLs are never fetched, and neither is the URL stored in lastBadUrl, so onPrepareDialog
     * shows empty metadata for it at once.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Settings write access cannot be requested with a runtime dialog, so the positive button
     * opens the MANAGE_WRITE_SETTINGS screen for the package with request code 50.
     * onActivityResult continues into checkStoragePermission with the stored request; negative or
     * cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        {
                            Radio181755.clearPendingPermissionRequest(Radio181755.this);
                            Radio181755.clearPendingTrackIndex(Radio181755.this);
                            return;
                        }
                    case -1:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.AlteZo"));
                            Radio181755.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Radio181755.clearPendingPermissionRequest(Radio181755.this);
                            Radio181755.clearPendingTrackIndex(Radio181755.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio181755.clearPendingPermissionRequest(Radio181755.this);
                Radio181755.clearPendingTrackIndex(Radio181755.this);
            }
        });
    }

    /**
     * Entry point for the fetch callbacks, which live outside the activity and cannot reach the
     * private showTrackInfo.
     */
    static void onTrackInfoReady(Radio181755 radio, AudioItem item, ShoutcastStatus metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /**
     * Installs a newly loaded or expanded playlist in the service while keeping its place. If the
     * service holds a playlist that isSameAs the new one but not isEqualTo the activity's, the
     * current index is carried over; if it holds an unrelated playlist, nothing is changed.
     */
    static void syncServicePlaylist(Radio181755 radio, Playlist playlist) {
        if (radio.audioService != null && playlist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.isEqualTo(radio.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item actually
                    // playing. Otherwise that item is looked up in the new playlist, first as an
                    // item, then by URI; for example a stream playing at old index 2 and found at
                    // 5 becomes index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index as
                    // built.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list show playing or paused rows for the new
                // instance.
                playlist.playerState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(playlist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * Empty messages are skipped; 0 is LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * -1 means take the text colour of the toolbar_theme attribute; when the attribute is missing,
     * controlColor keeps its previous value. Any other value is used as given. The secondary
     * colour starts equal to controlColor and is derived from the theme when one exists.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        secondaryControlColor = controlColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colour but keeps its alpha shape, so the button outlines
            // stay intact.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and telephony when the type is 1 (ringtone); the first failure shows a long toast (1) and
     * stops. The work itself is done by SetRingtoneService, which reports back by local broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
    }

    /**
     * Looks the time view up lazily and caches it; if the layout has none, the text is dropped
     * silently.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    static boolean hasNowPlayingText() {
        return true;
    }

    /**
     * The local playlist's index is set first so the service, once given the playlist, starts at
     * that track. Nothing plays unless the adapter has an item at the index and the service is
     * bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackViews fetch the new now-playing
            // text, since it only sets the status when that view is null.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // Binding with the same intent (flag 1, BIND_AUTO_CREATE) lets the connection
                // callback refresh the views; when already bound they are refreshed here.
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * Text is kept in statusText even when no view exists, for saving in the bundle.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static boolean isCacheEnabled() {
        return false;
    }

    static int clearPendingPermissionRequest(Radio181755 radio) {
        radio.pendingPermissionRequest = -1;
        return -1;
    }

    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Names for the RingtoneManager types 1, 2 and 4; any other value throws, for example "Invalid
     * type: 3". All callers here pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    static int clearPendingTrackIndex(Radio181755 radio) {
        radio.pendingTrackIndex = -1;
        return -1;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    static int resetTrackInfoScroll(Radio181755 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * The manager expands from a playlist registered in advance: one built from key, source,
     * stored shuffle mode and repeat OFF is set as current before the EXPAND intent with the
     * resource array ids is sent. SAVE_AFTER_EXPANDING makes the manager write the file, and the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181755.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181755_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio181755/radio_playlist_36";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio181755_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181755_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181755_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181755_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181755_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181755_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    static AudioItem clearTrackInfoItem(Radio181755 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * The adapter is created once and later only given the new playlist, then the saved scroll
     * position is restored. Auto-play runs only when both the playlist and the service exist;
     * otherwise the flags stay set for the connection callback.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181755));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track plays under the same rule as track 0: only if the service is
            // stopped, or paused on another playlist. Both auto-play flags are cleared afterwards.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Shuffle and repeat modes live in the private preferences file "com.AlteZo.AudioActivity",
     * separate from the activity's own getPreferences file that holds list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    static TrackInfoTask clearTrackInfoTask(Radio181755 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    /**
     * Scrolls to the stored "listIndex", or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when no row is fully visible (-1). With a
     * playlist it also stores the player state name and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible so stopping mid-blink does not leave it hidden.
     */
    static void stopBlinking(Radio181755 radio) {
        if (radio.blinkTimer != null && radio.timeCurrentView != null) {
            radio.blinkTimer.stop();
            radio.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * True only when bound and the service's playlist isSameAs this one; most UI updates check it
     * so playback of some other playlist does not drive this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the settings write permission is granted at install, so only newer systems
        // need the runtime check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    static void resetProgress(Radio181755 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    /**
     * A null manager counts as able to make calls; phone type 0 (PHONE_TYPE_NONE), as on a
     * Wi-Fi-only device, hides the ringtone menu entry and makes setAsRingtone refuse type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning read and write access.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item yet, the flag
     * makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    static void startBlinking(Radio181755 radio) {
        if (radio.blinkTimer != null) {
            radio.blinkTimer.start();
        }
    }

    /**
     * Runs only for this playlist. When the service is active, the time is shown and the
     * one-second progress loop started if playing; otherwise the time is reset to "0:00". The
     * buttons follow the playing state either way.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever playlist is registered as current, so the local playlist is
     * registered before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181755.PlaylistManager.action.SAVE", null, this,
                Radio181755_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181755_playlist.json");
        Radio181755_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static int clearAutoPlayTrack(Radio181755 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFirstTrack(Radio181755 radio) {
        radio.autoPlayFirstTrack = false;
        return false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group ids name the action and item ids carry the row, so onContextItemSelected
        // knows which track to act on: 6 info, 1 ringtone (also needs telephony), 2 notification
        // sound, 3 alarm sound, 4 share. Rows outside the playlist get no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181755_activity_title);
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
        // Asks the shared helper whether the parent screen is reachable.
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code used when opening the write settings screen; if access was granted the
        // stored ringtone request moves on to the storage check, otherwise it is dropped. The base
        // class still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button first gives the service this playlist, then plays its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // With this playlist active the service moves to the previous track; otherwise
                    // only the local selection moves and the list is redrawn, without starting
                    // playback.
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles on the effective mode from getShuffleMode: SEQUENTIAL becomes
                    // SHUFFLE and any other mode becomes SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                    // null mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // Labelled exits route the cache and playback groups: "break handled" ends with no
                // further work, "break trackAnalytics" skips the service starts and reaches the
                // analytics calls, "break startCacheService" starts cacheIntent, and a plain break
                // in the inner switch starts playerIntent. The unlabelled breaks after those two
                // starts leave the outer switch, so analytics runs only for the trackAnalytics
                // paths.
                handled: switch (groupId) {
                    case 1:
                        // Setting a sound needs write settings access before storage access; a
                        // missing first permission goes through the settings screen, which later
                        // resumes in onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        // Shares getShareText of the row, or "listening to" with the app name when
                        // that text is empty; a missing playlist or item shows a long error toast
                        // instead.
                        if (shareTrackEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String text = getShareText(selectedItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, this.titleResId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, 1).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        {
                            trackAnalytics: {
                                Intent cacheIntent;
                                startCacheService: {
                                    Intent playerIntent;
                                    switch (groupId) {
                                        // Group 11 downloads a non-live, downloadable track and
                                        // plays it when done; live streams and other items do
                                        // nothing.
                                        case 11:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                                if (selectedItem != null && selectedItem.isDownloadable()
                                                        && !selectedItem.type.isLiveStream()) {
                                                    // Separate IdGenerator.next() values keep the play
                                                    // and load PendingIntents distinct. Intents that
                                                    // differ only in extras would otherwise resolve to
                                                    // the same PendingIntent.
                                                    int requestCode = IdGenerator.next();
                                                    Playlist playlist = this.playlist;
                                                    String title = selectedItem.title;
                                                    Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                                            null, this, AudioService.class);
                                                    playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                                                    playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                                                    if (playlist != null) {
                                                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", playlist.id);
                                                    }
                                                    playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                                            Radio181755_PlaylistManager.getActionPrefix());
                                                    if (title != null && !title.isEmpty()) {
                                                        playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                                                    }
                                                    // The load PendingIntent lets the play request
                                                    // reload this playlist file, since the activity may
                                                    // be gone when the download ends.
                                                    Intent loadIntent = Radio181755_PlaylistManager.createLoadIntent(this,
                                                            "Radio181755_playlist.json");
                                                    playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                                    PendingIntent service = PendingIntent.getService(this, requestCode,
                                                            playIntent, 0);
                                                    if (service != null) {
                                                        // A bound cache service takes the PendingIntent
                                                        // directly; otherwise a DOWNLOAD intent with
                                                        // AUTOPLAY carries it to AudioCacheService.
                                                        if (audioCacheService != null) {
                                                            audioCacheService.download(selectedItem.uri, false, true, service);
                                                            break trackAnalytics;
                                                        }
                                                        Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                                        downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                                        downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                                                service);
                                                        startService(downloadIntent);
                                                        break trackAnalytics;
                                                    }
                                                    Toast.makeText(this,
                                                            R.string.error_unable_to_start_audio_service,
                                                            1).show();
                                                }
                                            }
                                            break handled;
                                        // Group 12 downloads without playing: directly when the
                                        // cache service is bound, otherwise through a DOWNLOAD
                                        // intent with AUTOPLAY false.
                                        case 12:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                                if (selectedItem != null && selectedItem.isDownloadable()
                                                        && !selectedItem.type.isLiveStream()) {
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                                        cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                                        break startCacheService;
                                                    }
                                                    audioCacheService.downloadFile(selectedItem.uri);
                                                }
                                            }
                                            break handled;
                                        // Group 13 cancels a download only through a bound cache
                                        // service; without one nothing happens.
                                        case 13:
                                            if (this.playlist != null && audioCacheService != null) {
                                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                                if (selectedItem != null) {
                                                    audioCacheService.cancelDownload(selectedItem.uri);
                                                }
                                            }
                                            break handled;
                                        case 14:
                                        case 15:
                                            playTrack(itemId);
                                            break trackAnalytics;
                                        // Pause (16) and stop (17) apply only when the row is the
                                        // current track of this active playlist, and turn off the
                                        // service's auto-play first.
                                        case 16:
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                playerIntent = new Intent(audioService.getPauseAction(), null, this,
                                                        audioService.getClass());
                                                break;
                                            }
                                            break handled;
                                        case 17:
                                            if (audioService != null && this.playlist != null
                                                    && this.playlist.isSameAs(audioService.getPlaylist())
                                                    && this.playlist.isCurrentIndex(itemId)) {
                                                audioService.playerType = 3;
                                                audioService.setAutoPlay(false);
                                                playerIntent = new Intent(audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                                                break;
                                            }
                                            break handled;
                                        // Group 18 rewinds the playing track and resets its stored
                                        // progress to 0; for any other row only the stored
                                        // progress is reset, which needs a bound cache service.
                                        // The list is redrawn only if something changed.
                                        case 18:
                                            if (audioService != null && this.playlist != null) {
                                                if (this.playlist.isSameAs(audioService.getPlaylist())
                                                        && this.playlist.isCurrentIndex(itemId)) {
                                                    audioService.playerType = 3;
                                                    audioService.setAutoPlay(false);
                                                    audioService.rewind();
                                                    if (audioCacheService != null) {
                                                        audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                                    }
                                                    changed = 1;
                                                } else if (audioCacheService != null) {
                                                    audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                                    changed = 1;
                                                }
                                                if (changed != 0) {
                                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                                    if (adapter != null) {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                            break handled;
                                        // Group 19 deletes the cached file, directly or through a
                                        // DELETE intent when the cache service is not bound.
                                        case 19:
                                            if (this.playlist != null) {
                                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                                if (selectedItem != null) {
                                                    if (audioCacheService == null) {
                                                        cacheIntent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                                                null, getApplicationContext(), AudioCacheService.class);
                                                        cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                                        break startCacheService;
                                                    }
                                                    audioCacheService.deleteCacheFile(selectedItem.uri);
                                                }
                                            }
                                            break handled;
                                        // Unknown groups go to the base class and its result is
                                        // returned instead of true.
                                        default:
                                            return super.onContextItemSelected(item);
                                    }
                                    startService(playerIntent);
                                    break;
                                }
                                startService(cacheIntent);
                                break;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                }
            } else if (this.playlist != null) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio181755_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
            // inflation yields nothing the stub is hidden.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it skips relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = ThemeResolver.getAppNameResId(this);
        }
        boolean noAutoPlay = false;
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState stored. A pending track-info item marks the dialog as
        // being restored even if it was not yet showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of the first track happens only on a fresh launch not from a notification;
        // recreation and notification taps leave playback as it is.
        autoPlayFirstTrack = bundle == null && !fromNotification ? true : noAutoPlay;
        // When the manager is idle, an expandable playlist is loaded from its file with a max age
        // of 86400000 ms (24 hours), or 0 while the info dialog is being restored; otherwise the
        // playlist is built straight from the resource arrays. When the manager is busy, its
        // broadcast delivers the playlist later and only the spinner is restored.
        if (!Radio181755_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio181755_track_types,
                    R.array.Radio181755_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio181755/radio_playlist_36";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio181755_track_files,
                        R.array.Radio181755_track_titles,
                        R.array.Radio181755_track_descriptions,
                        R.array.Radio181755_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio181755_track_types,
                        R.array.Radio181755_track_files);
            }
            if (Radio181755_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info in the inflated view, kept in trackInfoView; OK and cancel
            // both clear showingTrackInfo so the dialog is not restored after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio181755.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio181755.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is an indeterminate wait dialog. Cancelling it stops the running fetch and
            // removes the dialog so a later request rebuilds it; with no task, cancelling only
            // dismisses it.
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (Radio181755.this.trackInfoTask != null) {
                                Radio181755.this.trackInfoTask.cancel(true);
                                Radio181755.clearTrackInfoTask(Radio181755.this);
                                Radio181755.clearTrackInfoItem(Radio181755.this);
                                Radio181755.this.removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar rather than the overflow.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so it does not deliver into a destroyed activity; the references
        // are dropped with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = 1;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding so updatePlaylistAdapter can
                    // restore it when the new list arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            case R.id.repeat_mode_all:
                // Repeat menu items do nothing and report unhandled when there is no playlist.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.share:
                {
                    String text = "";
                    // While the service is active the share text is its now-playing text, unless
                    // that is the no_track string, followed by the URI of a remote current item.
                    // Otherwise the local current item is described, and an empty result falls
                    // back to the app name.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ThemeResolver.getAppName(this, titleResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // Shuffle items report unhandled after changing the mode, so the base class also
                // sees them.
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, the last point the activity
        // reliably runs.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section shows only when its value is non-empty and is GONE otherwise, so no
            // empty heading or line is left.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the text is laid out; scrolling
                        // before layout would clamp to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio181755.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the fetch for the stored item: live streams read stream metadata unless the
            // URL is lastBadUrl, bundled assets read their file descriptor, and anything else is
            // fetched over HTTP. Each task reports back through a callback that ends in
            // showTrackInfo.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchMetadata(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastMetadataCallback callback = new ShoutcastMetadataCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the URI; for example folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3", and an empty or missing
                        // folder gives "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No stored item, such as after recreation lost it, posts the missing-item runnable.
            if (handler != null) {
                handler.post(new TrackInfoMissingRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denial;
                // each granted code maps to its RingtoneManager type as in checkStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 1;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 2;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = 4;
                    setAsRingtone(trackIndex, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped after any result, granted or not, including codes passed
        // to the base class.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes the ad and picks up manager work done
        // meanwhile: an EXPANDED status expands again and a SAVED one reloads with a 24-hour max
        // age.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181755_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here are the ones onCreate reads, so names must change in both places
        // together. The scroll offset is captured only while the dialog shows, from its live view.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        // Binds once per start, using the START action with player type 3; the flag guards against
        // a second bind before the callback.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. Each is created and registered once per start and unregistered in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181755.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes from an already bound service; a new binding refreshes again in its callback.
        updatePlaybackViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistIsExpandable && !Radio181755_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds when bound or still binding, so a pending bind is released as well.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour from the swatch; the foreground colour is passed on even
        // then, where -1 selects the theme colour.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.AlteZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // updateService is decided before the activity replaces its playlist: it stays 1 only
            // when the service exists and holds either no playlist or one that isSameAs the
            // current local one, so a service playing something else is not redirected.
            boolean loaded = "com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int updateService = 1;
            if (loaded) {
                if (Radio181755.this.audioService == null
                        || Radio181755.this.audioService.getPlaylist() != null
                        && !Radio181755.this.audioService.getPlaylist().isSameAs(Radio181755.this.playlist)) {
                    updateService = 0;
                }
                // Each load resets repeat to getDefaultRepeatMode while shuffle keeps its stored
                // value.
                Playlist.RepeatMode repeatMode = Radio181755.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio181755.this.getShuffleMode();
                Playlist playlist = Radio181755_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio181755.this.playlist = playlist;
                    Radio181755.this.playlist.repeatMode = repeatMode;
                    Radio181755.this.playlist.shuffleMode = shuffleMode;
                    Radio181755.syncServicePlaylist(Radio181755.this, Radio181755.this.playlist);
                    Radio181755.this.updatePlaylistAdapter();
                    // The loaded playlist is saved back so the file matches the modes just
                    // applied.
                    Radio181755.this.savePlaylist();
                    if (updateService != 0) {
                        Radio181755.this.audioService.setPlaylist(Radio181755.this.playlist);
                        Radio181755.this.audioService.playerType = 3;
                    }
                    Radio181755.hasSeekBar();
                    Radio181755.hasTimeDisplay();
                    Radio181755.this.updatePlaybackViews();
                    if (Radio181755.this.audioService != null && Radio181755.this.isPlaylistActive()
                            && Radio181755.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Radio181755.startBlinking(Radio181755.this);
                    }
                    Radio181755.isCacheEnabled();
                }
                return;
            }
            // No saved playlist, or one too old, is rebuilt by expanding from the resource arrays.
            if ("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio181755.this.expandPlaylist();
                return;
            }
            // Handled like a load, except the manager has saved the file already, and the spinner
            // stops whether or not a playlist arrived.
            if ("com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio181755.this.audioService == null
                        || Radio181755.this.audioService.getPlaylist() != null
                        && !Radio181755.this.audioService.getPlaylist().isSameAs(Radio181755.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Radio181755.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio181755.this.getShuffleMode();
                Playlist playlist = Radio181755_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio181755.this.playlist = playlist;
                    Radio181755.this.playlist.repeatMode = repeatMode;
                    Radio181755.this.playlist.shuffleMode = shuffleMode;
                    Radio181755.syncServicePlaylist(Radio181755.this, Radio181755.this.playlist);
                    Radio181755.this.updatePlaylistAdapter();
                    if (updateService != 0) {
                        Radio181755.this.audioService.setPlaylist(Radio181755.this.playlist);
                        Radio181755.this.audioService.playerType = 3;
                    }
                    Radio181755.isCacheEnabled();
                }
                Radio181755.this.stopRefreshProgress();
                return;
            }
            if (!"com.AlteZo.Radio181755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.AlteZo.Radio181755.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio181755.this.stopRefreshProgress();
                            break;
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
            Radio181755.isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist are ignored, so this screen reflects only its
            // own playback.
            if (!Radio181755.this.isPlaylistActive()) {
                return;
            }
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // Maps each player state to the controls: Preparing shows the new title, pause
                // button and zero time; Stopped resets progress and blanks the title unless it
                // reads no_track; Playing refreshes views, which also restarts the one-second
                // loop; Paused shows play and starts blinking.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Radio181755.this.audioService != null) {
                            Radio181755.this.setStatusText(Radio181755.this.audioService.getNowPlayingText());
                        }
                        Radio181755.this.updatePlayPauseButtons(true);
                        Radio181755.stopBlinking(Radio181755.this);
                        if (Radio181755.this.seekBar != null) {
                            Radio181755.this.seekBar.setProgress(0);
                        }
                        Radio181755.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio181755.resetProgress(Radio181755.this);
                        Radio181755.this.updatePlayPauseButtons(false);
                        Radio181755.stopBlinking(Radio181755.this);
                        if (Radio181755.this.statusText != null
                                && !Radio181755.this.statusText.equals(Radio181755.this.getString(R.string.no_track))) {
                            Radio181755.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Radio181755.hasSeekBar();
                            Radio181755.hasTimeDisplay();
                            Radio181755.this.updatePlaybackViews();
                            Radio181755.this.updatePlayPauseButtons(true);
                            Radio181755.stopBlinking(Radio181755.this);
                            break;
                        }
                    case Paused:
                        Radio181755.this.updatePlayPauseButtons(false);
                        Radio181755.startBlinking(Radio181755.this);
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators match the new
                // state.
                RecyclerView.Adapter adapter = Radio181755.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio181755.this.seekBar != null) {
                    // A missing position extra reads as 0 and shows as "0:00".
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    Radio181755.this.seekBar.setProgress(position);
                    Radio181755.this.setTimeText(Radio181755.formatTime(position));
                    return;
                }
                Radio181755.hasTimeDisplay();
                int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                Radio181755.this.setTimeText(Radio181755.formatTime(position));
                return;
            }
            if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio181755.hasNowPlayingText();
                String stringExtra = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A new text is blanked while the service
                // is stopped and the title already shows something other than no_track.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio181755.this.audioService != null
                            && Radio181755.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Radio181755.this.statusText != null
                            && !Radio181755.this.statusText.equals(Radio181755.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio181755.this.getString(R.string.no_track);
                }
                Radio181755.this.setStatusText(stringExtra);
                return;
            }
            // Only ERROR needs action here: its message replaces the title when present.
            if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.AlteZo.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio181755.this.setStatusText(stringExtra);
                }
            }
        }
    }

    // Reconciles cached file states with the playlist and the current playback state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads it on a worker thread without a
         * null check.
         */
        Radio181755 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item, stopping early when cancelled, and brings cache records
            // in line with storage and playback. Saved items whose file is gone or whose storage
            // is not allowed become unsaved; downloaded items become saved when their file exists
            // and revert to NONE when it does not.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the playlist is not active, an empty item stands in as the current one,
                    // so playing items are marked STOPPED.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && Radio181755.isCachedFilePresent(activity, cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && Radio181755.isCachedFilePresent(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // QUEUED items start downloading only while downloads are allowed,
                                // and only for non-live downloadable tracks. A PLAYING or
                                // STREAMING item that is not the current track becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.State.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the
                            // record unchanged.
                            if (playlistActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                service.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the saved and downloaded checks run,
                    // since playback states cannot be read.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && Radio181755.isCachedFilePresent(activity, cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Radio181755.isCachedFilePresent(activity, cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reports whether any record changed; the value is false when there is no playlist or
            // no cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
