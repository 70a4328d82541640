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
 * Acts as its own listener in three roles: onClick handles the transport buttons, onItemClick
 * plays a tapped row, and onCreateItemContextMenu builds the long-press menu whose choices come
 * back through onContextItemSelected.
 */
public class Radio181767 extends AndromoActivity
        implements
        View.OnClickListener,
        com.AlteZo.AudioListAdapter.OnItemClickListener,
        com.AlteZo.AudioListAdapter.OnItemContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Static and shared by every instance of this screen; in the code here it is read only by
     * isParentReachable.
     */
    private final static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onStart would fail with a null manager if it ran before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown in the RecyclerView. It is null until onCreate builds it from resources or a
     * PlaylistManager broadcast delivers it, and onServiceConnected may swap it for the player's
     * own instance when both describe the same playlist, so that both sides then share one object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources have to be expanded through the playlist manager instead of
     * being read directly. It decides whether onStop saves the list and whether onRestart reloads
     * it, and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set together with
     * playlistExpandable in onCreate and restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made while the refresh menu item did not exist yet, so
     * onCreateOptionsMenu can expand the item once it is created; hideRefreshIcon clears it.
     */
    private boolean progressWhenReady;

    /**
     * True only for a first creation that did not come from a notification. The first autoplay
     * attempt clears it, whether that attempt happens in refreshPlaylistView or in
     * onServiceConnected.
     */
    private boolean autoPlayOnStart;

    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The options menu's refresh item, which shows the progress action view. It stays null until
     * onCreateOptionsMenu finds it, and it is set back to null when the refresh action is removed
     * from the menu.
     */
    private MenuItem refreshItem;

    /**
     * The three transport buttons are looked up lazily and cached; updateControls shows either
     * play or pause, never both at once.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private AudioCacheBinding infoLoaderTask;

    /**
     * The view inflated for info dialog 2. onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    View trackInfoView;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheBound;

    /**
     * Cancelled and set to null in onStop, so that a pass which is still running does not touch
     * the list after the screen has stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles the cache record of each playlist item with the files on
     * disk and with the player's state. It returns true when any record changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute, because doInBackground
     * reads it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio181767 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist list = activity.playlist;
            boolean result = false;

            // Without a playlist or a cache service there is nothing to compare, so the result
            // stays false and the list is not redrawn.
            if (list != null && activity.audioCacheService != null) {
                // Both network checks are read once per pass, so a change in connectivity during
                // the loop is not seen until the next pass.
                boolean cacheAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The player's current item counts as the current track only when the player
                    // holds this same playlist; otherwise AudioItem.empty() is used, so that no
                    // row can match it.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    // Checking isCancelled on every pass lets a cancel from onStop end a long list
                    // early.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String locator = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(locator)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(locator);
                                // A saved record loses its saved flag when caching is not allowed
                                // now or its file is gone. For example, saved=true with
                                // cacheAvailable false calls setItemSaved(false) and sets the
                                // result to true.
                                if (cacheItem.saved) {
                                    if (!(cacheAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(locator, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(locator, true);
                                    } else {
                                        activity.audioCacheService.setItemState(locator, CacheItem.State.NONE);
                                    }
                                    result = true;
                                }

                                // Queued downloads start only while downloads are allowed, and
                                // never for live streams or non-downloadable items. A PLAYING or
                                // STREAMING mark on any row other than the player's current track
                                // of this playlist is reset to STOPPED, so only one row shows
                                // active playback.
                                CacheItem.State rs = cacheItem.state;
                                if (downloadAllowed && rs == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((rs == CacheItem.State.PLAYING
                                        || rs == CacheItem.State.STREAMING)
                                        && (!playing || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(locator, CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                            // This runs whether or not the item had a cache record, and copies the
                            // player's live state onto the current track: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. When the player is
                            // stopped, the state is left as it is.
                            if (playing && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(locator, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(locator, CacheItem.State.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(locator, CacheItem.State.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded flags are reconciled
                    // and playback states are left alone; the continue statements skip the result
                    // flag for records that need no change.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String locator = item.uri;
                            if (activity.audioCacheService.isCached(locator)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(locator);
                                if (cacheItem.saved) {
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(locator, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(locator, true);
                                    } else {
                                        activity.audioCacheService.setItemState(locator, CacheItem.State.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onStop cancels the task, so a cancelled pass skips the UI update for a screen that
            // may already be stopping.
            if (isCancelled()) {
                return;
            }
            if (result) {
                // notifyDataSetChanged redraws every row, so the new cache and playback states
                // appear together.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs blinkRunnable repeatedly while playback is paused, so that the elapsed time flashes;
     * stopBlinking halts it and makes the time visible again.
     */
    private BlinkTimer progressBlinker;

    /**
     * Row index taken from the AutoPlayTrack intent extra, with -1 meaning none. It takes
     * precedence over autoPlayOnStart and is reset to -1 after one attempt.
     */
    private int autoPlayTrack;

    private int displayRotation;

    /**
     * The three ringtone flags are set true in the constructor and gate both the context-menu
     * entries and the matching actions in onContextItemSelected.
     */
    private boolean alarmEnabled;

    private boolean notificationEnabled;

    private boolean ringtoneEnabled;

    /**
     * String resource id of the app name, used when share text names no track. It stays -1 until
     * onCreate resolves it through ThemeResolver.
     */
    int sharedId;

    private int toolbarSwatchColor;

    /**
     * accentColor tints the play, pause and stop icons and the title and time text; accentTint is
     * derived from it in applyToolbarColor.
     */
    private int accentColor;

    private int accentTint;

    private boolean shareEnabled;

    private boolean showShareAction;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is compared
     * with the no_track string to decide when to blank the title, and it is restored after
     * recreation.
     */
    private String statusText;

    /**
     * These views are looked up lazily; onStop clears the seek bar and title references so they
     * are looked up again after the next start.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private boolean blinkState;

    /**
     * Created in the constructor, which the framework calls on the main thread, so runnables
     * posted here run on the UI thread; task callbacks post their dialog changes through it.
     */
    private final Handler handler;

    /**
     * Set only through the player connection; onDestroy clears it. Most methods check it for null
     * before use, because the bind completes asynchronously.
     */
    private AudioService audioService;

    private AudioCacheService audioCacheService;

    /**
     * playerBindRequested blocks a second bindService between the request and the connection;
     * onStop unbinds when either flag is set, so a bind that is still pending is released as well.
     */
    private boolean playerBound;

    private boolean playerBindRequested;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;

    /**
     * The request code (1, 2 or 3) and the row index stored while permission UI is on screen, with
     * -1 meaning nothing is pending. Every outcome, whether grant, denial, cancel or failed
     * settings change, resets both to -1 so a late result cannot act on a stale row.
     */
    private int pendingPermissionType;

    private int pendingPermissionIndex;

    /**
     * The trackInfo fields hold the content of info dialog 2. They are filled before
     * showDialog(2), read in onPrepareDialog and written to the saved instance state, so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Holds the value the stream-info error callback reported for error codes -3 or -1.
     * isNewBadHtml compares a stream URI against it, and on a match the status lookup is skipped
     * and the dialog opens without stream status.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the
     * result arrives, fails or is cancelled, and saved as a parcelable so a recreated screen
     * starts the fetch again.
     */
    AudioItem pendingInfoItem;

    /**
     * The running info task; it is cancelled when progress dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Distinct bit values 1, 2 and 4, but the code passes them one at a time to
     * getRingtoneTypeName and SetRingtoneService, never combined.
     */
    static interface RingtoneType {
        public final static int RINGTONE = 1 << 0;
        public final static int NOTIFICATION = 1 << 1;
        public final static int ALARM = 1 << 2;
    }

    /**
     * Codes 1 to 3 serve both as pendingPermissionType and as the request code given to
     * ActivityCompat, so onRequestPermissionsResult can map a result straight back to a ringtone
     * type.
     */
    static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;

    static final int REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND = 2;

    static final int REQUEST_CODE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Builds the listening_to share text for an item. The title is followed by the non-empty
     * fields among album, artist and year in parentheses, and a remote item also gets its URI. For
     * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)".
     * Without a title the URI alone is used, and with neither the format argument is empty, which
     * onContextItemSelected detects.
     */
    private String describeItem(AudioItem item) {
        String titleString = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one extra field is present, so a
                // bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String extraText = title + " (";
                    if (hasAlbum) {
                        extraText += album;
                        if (hasArtist) {
                            extraText += ", " + artist;
                        }
                        if (hasYear) {
                            extraText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            extraText += artist;
                            if (hasYear) {
                                extraText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                extraText += year;
                            }
                        }
                    }
                    extraText += ")";

                    title = extraText;
                }

                // Remote items carry their URI after a space, so the shared text also names the
                // stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                titleString = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    titleString = item.uri;
                }
            }
        }

        // listening_to takes one format argument, which is the title text built above.
        return getString(R.string.listening_to, titleString);
    }

    /**
     * Stores the pending request, then checks the storage write permission. When it is missing,
     * the rationale dialog is shown first if the platform asks for it, or the request is made
     * directly with the request type as its code, and the answer arrives in
     * onRequestPermissionsResult. When it is already granted, the ringtone is set at once and the
     * pending state is cleared.
     */
    private void requestRingtonePermission(int requestType, int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionType still equals requestType here, so
                                        // the result comes back with the same code that selects
                                        // the ringtone type.
                                        ActivityCompat.requestPermissions(Radio181767.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                    }
                                    break;
                                    default: {
                                        // Both the negative button and cancelling the dialog clear
                                        // the pending request, so no later callback acts on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                    }
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            requestType);
            }
        } else {
            // Any other code sets nothing but still clears the pending state below.
            switch (requestType) {
                case REQUEST_CODE_PERMISSION_RINGTONE: {
                    setTrackAsRingtone(itemIndex, RingtoneType.RINGTONE);
                }
                break;
                case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND: {
                    setTrackAsRingtone(itemIndex, RingtoneType.NOTIFICATION);
                }
                break;
                case REQUEST_CODE_PERMISSION_ALARM_SOUND: {
                    setTrackAsRingtone(itemIndex, RingtoneType.ALARM);
                }
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
     * is at most maxAge milliseconds old; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. Callers pass 24*60*60*1000 = 86,400,000 ms for one day, and
     * onCreate passes 0 when a track-info dialog has to be restored.
     */
    private void loadPlaylist(long maxAge) {
        final Intent i = new Intent("com.AlteZo.Radio181767.PlaylistManager.action.LOAD",
                null, this, Radio181767_PlaylistManager.class);
        i.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181767_playlist.json");
        i.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called from the stream-info callback. The task state is cleared at once, while the dialog
     * work is posted to the UI handler, which swaps progress dialog 3 for info dialog 2 with its
     * scroll position reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus extra) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, extra);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's list and to the player's list, which can be separate
     * objects, then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it first.
     * commit writes synchronously, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sets the mode on the player, on the local list and in the REPEAT_MODE preference, then shows
     * an optional toast; getPlaylistRepeatMode does not read this preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Fills the info-dialog fields for a live stream. With stream status, the song title is added
     * under the item title after two line breaks, for example "Station", a blank line, then "Live
     * Set", and the description lists online state, listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are always blanked, and the description comes from
     * the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStatus extra) {
        String desc;
        // The != test compares by reference with the object empty() returns.
        if (extra != null && extra != ShoutcastStatus.empty()) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = extra.getSongTitle().length() > 0
                    ? item.title + endl + endl + extra.getSongTitle() : item.title;
            desc = (extra.streamStatus != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + endl;
            desc += getString(R.string.metadata_current_listeners,
                    Integer.valueOf(extra.currentListeners), Integer.valueOf(extra.uniqueListeners)) + endl;
            desc += getString(R.string.metadata_peak_listeners, Integer.valueOf(extra.peakListeners)) + endl;
            desc += getString(R.string.metadata_max_listeners, Integer.valueOf(extra.maxListeners)) + endl;
            desc += getString(R.string.metadata_bitrate, Integer.valueOf(extra.bitrate));
        } else {
            trackInfoTitle = item.title;
            desc = "";
        }
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the cache name to a full path through the cache service and tests that the file
     * exists; a missing service or an empty or null name yields false.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which; the cancel
     * listener covers Back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(Radio181767.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Shows pause while this playlist is the one playing and play otherwise, so a player busy with
     * another list still shows play here.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending request and, after confirmation, opens the system screen that grants
     * settings write access to this package. The outcome comes back through onActivityResult with
     * code 50, which resumes at the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionType = requestType;
        pendingPermissionIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                            }
                            break;
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                            break;
                        }
                    }
                },  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands a new list to the player while keeping its current track selected. When the player
     * holds a list that is not equal but is the same playlist, the player's current item is looked
     * up in the new list. When the lists are not the same playlist, the method returns and the
     * player keeps its own list. With no player list, the new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new list
                    int oldIndex = serviceList.getCurrentIndex();
                    // The stored index is trusted only if it still points at the player's current
                    // item; otherwise the item is searched in the new list, first as an object and
                    // then by URI. For example, a track that moved from index 2 to index 5 ends up
                    // as current index 5.
                    if (oldIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = list.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = list.indexOfUri(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // When neither search matches, the index stays -1 and the list keeps whatever
                    // current index it already had.
                    if (list.isValidIndex(oldIndex)) {
                        list.setCurrentIndex(oldIndex);
                    }
                }
                // Copying the player state lets saveListState and the rows report the real
                // playback state of the new list.
                list.playerState = audioService.getState();
            }

            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * -1 means no accent was supplied: the toolbar theme's text colour is used, and without a
     * toolbar theme the existing accent remains. accentTint is derived as the theme's secondary
     * colour, but only accentColor is applied to the views below.
     */
    private void applyToolbarColor(int newAccentColor) {
        if (newAccentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                newAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                accentColor = newAccentColor;
            }
        } else {
            accentColor = newAccentColor;
        }
        accentTint = accentColor;

        int toolbarThemeRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for RINGTONE only, telephony; each failure shows a long toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio can still set notification and alarm
                        // sounds; only the ringtone is refused.
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneType.RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the row current, fetches the item through the adapter, hands this playlist to the
     * player and starts playback at that index. The adapter must already be set, and nothing is
     * sent while the player reference is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi take the player's now-playing
            // text, because it sets the title only when this reference is null.
            trackTitleView = null;

            // Known player but lost binding: it binds again with the play intent and returns, and
            // onServiceConnected refreshes the UI once the bind completes.
            if (!playerBound) {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Forces the time visible after stopping, because the blink may have left it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Resets the seek bar to 0 and the time to 0:00, looking up the seek bar lazily.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles the player's local broadcasts, but ignores all of them unless the player holds this
     * screen's playlist, so another list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final boolean playing = isPlayingPlaylist();
            if (!playing) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameString = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                AudioService.PlayerState stateName = AudioService.PlayerState.valueOf(stateNameString);

                // Preparing shows pause, the player's title and a zero time; Stopped resets
                // progress and shows play; Playing refreshes from the player and shows pause;
                // Paused shows play and starts blinking the time.
                switch (stateName) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no_track, which is
                        // kept as the idle text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                    break;
                    case Playing: {
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                    }
                    break;
                    case Paused: {
                        updateControls(false);
                        startBlinking();
                    }
                    break;
                    default:
                    break;
                }

                // Update the play status in the playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and becomes the seek-bar progress and the
                // formatted time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);

                    setCurrentTimeText(timeText);
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the player is stopped, any other status is
                // blanked, so an old title does not come back.
                String trackPath = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                if (trackPath == null || trackPath.length() == 0) {
                    trackPath = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackPath = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackPath);
            } else
            if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else
            if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Turns playlist-manager broadcasts into screen state. LOADED and EXPANDED replace the
     * playlist, re-apply the modes and hand it to the player; LOADED also saves it and resumes the
     * blink when the player is paused. NOT_LOADED falls back to expanding from resources, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = false;
                if (audioService != null) {
                    // Measured before the list is replaced: true when the player has no list or
                    // holds the old list, in which case the new list is also handed to it below.
                    playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio181767_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Saving right after loading writes the list, with the modes applied here,
                    // back to its file.
                    savePlaylist();

                    if (playingPlaylist) {
                        // playingPlaylist can be true only when the player was known above, which
                        // is the guard for this dereference.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is usable, so one is expanded from the resource arrays; the
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = false;
                if (audioService != null) {
                    playingPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio181767_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hides the spinner even when the manager delivered no list.
                hideRefreshIcon();
            } else if ("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181767.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a known PlaylistStatus name.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING: {
                            hideRefreshIcon();
                        }
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the AutoPlayTrack row, defaulting to -1, and enables start-up autoplay only for a
     * fresh creation that did not come from a notification.
     */
    private void getIntentExtras(Intent intent, Bundle savedInstanceState) {
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;
    }

    /**
     * Restores the fields written by onSaveInstanceState under the same keys. It returns 1 when an
     * info dialog was showing or a fetch was pending, which makes onCreate load the playlist with
     * maxAge 0 instead of one day.
     */
    private int restoreInstanceState(Bundle savedInstanceState) {
        boolean needLoadPlaylist = false;
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needLoadPlaylist = isShowingTrackInfo;
            showingTrackInfo = isShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                needLoadPlaylist = true;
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
                // onCreate calls this after the controls are inflated, so the title view can
                // already be found here.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        return needLoadPlaylist ? 1 : 0;
    }

    /**
     * A named preference file shared by every screen that uses this name; the list scroll is kept
     * separately through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the current list's mode, then the player's, then
     * SEQUENTIAL. valueOf throws on an unrecognised stored name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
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
     * Loaded and expanded playlists therefore always start with repeat OFF.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds an empty playlist skeleton with this screen's key and modes, publishes it as the
     * manager's current playlist, and asks the manager to fill it from the resource arrays and
     * save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.AlteZo.Radio181767.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio181767_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181767/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio181767_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181767_track_files);
        i.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181767_track_titles);
        i.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181767_track_descriptions);
        i.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181767_track_types);
        i.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181767_playlist.json");
        i.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshIcon();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist later, then restores the scroll
     * position. Autoplay follows once both the list and the player exist: the requested row when
     * there is one, otherwise row 0 while autoPlayOnStart holds.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio181767);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null) {
            return;
        }
        // Without a player the autoplay flags are kept for onServiceConnected, which runs the same
        // checks.
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playerSame = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so playback starts when the player is stopped, or when it
            // is paused on another playlist; a player busy with any list is never interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !playerSame) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            boolean playerSame = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playerSame) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Reached after either attempt, so start-up autoplay is tried once even when it did not
        // play.
        autoPlayOnStart = false;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
     * was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row, along with the playlist's state name and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both exist and the player's list is the same playlist as the one shown here.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before Android 6.0 there is no runtime grant for writing settings, so this is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having telephony; only an explicit PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only the single flags 1, 2 and 4 are accepted; a combined value such as 3 throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneType.RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneType.NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneType.ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view when the item exists; otherwise progressWhenReady defers the
     * expansion until onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        boolean waiting = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waiting = false;
        }
        progressWhenReady = waiting;
    }

    private void hideRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Refreshes the title, elapsed time and buttons from the player, but only while it holds this
     * playlist. A position of -1 shows 0:00, and while playing, progressUpdater is scheduled one
     * second later on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingPlaylist()) {
            return;
        }
        if (audioService.isActive()) {
            // The title is copied only when no title view is cached, which is why playTrack clears
            // that reference.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String timePosition = "0:00";
            if (position != -1) {
                timePosition = TimeFormatter.format(position);
            }
            setCurrentTimeText(timePosition);

            boolean playing = audioService.isPlaying();
            if (playing) {
                if (currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            String timePosition = "0:00";
            setCurrentTimeText(timePosition);
        }
        boolean playing = audioService.isPlaying();
        updateControls(playing);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * Copies the player position into the seek bar and time once a second, rescheduling itself
     * only while the player is playing, so it stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timePosition = TimeFormatter.format(position);
                        setCurrentTimeText(timePosition);
                    } else {
                        seekBar.setProgress(position);
                        String timePosition = "0:00";
                        setCurrentTimeText(timePosition);
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        String timePosition = TimeFormatter.format(position);
                        setCurrentTimeText(timePosition);
                    } else {
                        String timePosition = "0:00";
                        setCurrentTimeText(timePosition);
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Toggles the elapsed time between visible and invisible on each run, flipping blinkState
     * after each change.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    };

    /**
     * Sets the field defaults and creates both service connections. It runs before onCreate, so
     * the handler is tied to the thread that creates the activity.
     */
    public Radio181767() {
        progressBlinker = new BlinkTimer(blinkRunnable);
        accentColor = 0xDFFFFFFF;
        accentTint = 0xDFFFFFFF;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        showShareAction = true;
        blinkState = false;
        handler = new Handler();
        playerType = PlayerType.STREAM;
        autoPlayTrack = -1;
        displayRotation = -1;
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
        sharedId = -1;
        playerBound = false;
        playerBindRequested = false;
        // When the player connects, it refreshes the UI, resumes blinking if the player is paused
        // on this list, and reconciles playlists. If the player holds the same playlist, this
        // screen adopts the player's instance; if the player has no list or an empty one, it
        // receives this screen's list. Autoplay then runs under the same rules as
        // refreshPlaylistView.
        playerConnection  = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                playerBound = true;
                updatePlaybackUi();

                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The adapter can still be missing at this point, in which case only
                            // the playlist reference changes.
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

                    boolean playerSame = playlist.isSameAs(audioService.getPlaylist());
                    // A requested row also clears autoPlayOnStart, so start-up autoplay cannot
                    // follow it and play row 0.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !playerSame) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (audioService.isStopped() || audioService.isPaused() && !playerSame) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; the player reference stays until onDestroy, so
                // calls made before a rebind still reach the old object.
                playerBound = false;
            }
        };

        // When the cache service connects, it selects the shared cache file and merges this
        // screen's own cache file into it.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio181767_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                infoLoaderTask = null;
            }
        };
    }

    /**
     * Publishes the current list to the manager and asks it to write the JSON file; the manager
     * answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.AlteZo.Radio181767.PlaylistManager.action.SAVE",
                null, this, Radio181767_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181767_playlist.json");
        Radio181767_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored; otherwise the row
     * plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();

        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id, while the group id picks the action: 6
     * for track info, shown only for a present item, 1 for ringtone, shown only with telephony, 2
     * for notification, 3 for alarm and 4 for share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the player type from preferences, binds the player once, and registers each receiver
     * whose field is null; onStop nulls them, so every start registers a fresh set.
     * updatePlaybackUi does nothing until the player is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent i = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio181767.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio181767.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181767.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio181767.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; both OK
     * and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the info task and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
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
            case 2: {
                // Sections are filled only while showingTrackInfo holds. Each of artist, album,
                // year, stream status and description shows its heading, line and text when
                // non-empty and hides all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    titleText.setText(trackInfoTitle);
                                } else {
                                    // A null or empty title shows the track_has_no_title text.
                                    titleText.setText(getString(R.string.track_has_no_title));
                                }
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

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
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Scrolling has to be posted so it runs after layout
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                }
            }
            break;
            // Preparing the progress dialog is what starts the fetch for pendingInfoItem. With
            // nothing pending, the dialog removes itself; the removal is posted, so it runs after
            // the current showDialog call returns.
            case 3: {
                if (pendingInfoItem != null) {
                    final AudioItem info = pendingInfoItem;
                    // Live streams query their stream status unless this URI matches the last
                    // reported failure, in which case the dialog opens without status.
                    if (info.type.isLiveStream()) {
                        String locator = info.uri;
                        if (isNewBadHtml(locator)) {
                            pendingInfoItem = info;
                            StreamInfoTask.LoadCallback cb = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastStatus extra) {
                                    showTrackInfo(info, extra);
                                }
                                @Override
                                public void onError(String badHtml, int errorNum) {
                                    // Only error codes -3 and -1 keep the bad HTML.
                                    if ((-3 == errorNum) || (-1 == errorNum)) lastBadHtml = badHtml;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(cb);
                            infoTask = streamTask;
                            String[] params = {info.uri};
                            streamTask.execute(params);
                        } else {
                            showTrackInfo(info, ShoutcastStatus.empty());
                        }
                    } else {
                        // Other items read their tags from a packaged asset or over HTTP, and both
                        // paths share one listener.
                        pendingInfoItem = info;
                        TrackInfoListener cb = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // Without tags artist, album and year are blank; the title and
                                // description are the item's.
                                final AudioItem item = info;
                                // Missing tags leave artist, album and year blank.
                                final String album = tags != null ? tags.album : "";
                                final String artist = tags != null ? tags.artist : "";
                                final String year = tags != null ? tags.year : "";
                                final String description = info.description;
                                infoTask = null;
                                pendingInfoItem = null;
                                // The listener only captures values; all dialog and field changes
                                // are posted to the UI handler.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;
                            try {
                                String locator = info.uri;
                                // Asset locators are relative to the playlist folder, for example
                                // folder "music" with locator "a.mp3" opens "music/a.mp3". An
                                // empty folder, or no playlist yet, leaves the locator unchanged.
                                String playlistPath = playlist != null ? playlist.folder : null;
                                if (playlistPath != null && !"".equals(playlistPath)) {
                                    locator = playlistPath + "/" + locator;
                                }
                                // An IOException, for example a missing asset, is caught below:
                                // the fetch state is cleared and the progress dialog removed, so
                                // the screen does not stay on the spinner.
                                AssetFileDescriptor afd = getAssets().openFd(locator);
                                AssetFileDescriptor[] params = {afd};
                                assetTask.execute(params);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are read with their URI as the only parameter.
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(cb);
                            infoTask = httpTask;
                            String[] params = {info.uri};
                            httpTask.execute(params);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * releases the player binding even when it is still pending, and unregisters the receivers.
     * The fields are nulled so onStart registers them again, and the cached views are dropped so
     * they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
                if (!Radio181767_PlaylistManager.isSaving(this)) {
                    savePlaylist();
                }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound || playerBindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * Cancels any info fetch and drops the pending item and the player reference before the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable lists, the last manager status decides what happens: EXPANDED expands again,
     * and SAVED reloads the file if it is at most one day old. Any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio181767_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * A swatch of -1 means none and leaves the control bar unchanged; the accent passes to
     * applyToolbarColor, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int accentColor) {
        if (swatchTitleColor != -1) {
            toolbarSwatchColor = swatchTitleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that restoreInstanceState reads. The info dialog's scroll offset is read
     * live only while the dialog shows; otherwise it is not written, and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio181767_activity_title);
        return title;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows share as an always-visible action, or removes it. The refresh item is kept only when
     * needRefreshAction holds, and a deferred spinner request is applied at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int icon = R.drawable.ic_share_black_24dp;
                    item.setIcon(icon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Setup order matters: the broadcast manager is needed by onStart, the controls stub is
     * inflated before buttons and the title view are looked up, and the saved state is restored
     * before the intent extras, because autoPlayOnStart depends on whether saved state exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181767_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sharedId == -1) {
            sharedId = ThemeResolver.getAppNameResId(this);
        }

        boolean needLoadPlaylist = restoreInstanceState(savedInstanceState) != 0;

        getIntentExtras(getIntent(), savedInstanceState);

        // While the manager is still loading, no new request is made and its broadcast delivers
        // the list. On a fresh start the expandable flags are computed here; after recreation they
        // come from saved state.
        if (Radio181767_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio181767_track_types, R.array.Radio181767_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, which the EXPANDED or error broadcast later
            // hides.
            if (Radio181767_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181767_track_types, R.array.Radio181767_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // A restored info dialog or pending fetch passes maxAge 0; otherwise a saved list
                // up to 24 hours old is accepted.
                if (!showingTrackInfo && !needLoadPlaylist) {
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio181767/radio_playlist_39";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Radio181767_track_files,
                        R.array.Radio181767_track_titles,
                        R.array.Radio181767_track_descriptions,
                        R.array.Radio181767_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.ownerClassName = this.getClass().getName();
                playlist = filled.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * The item id is the row position and the group id is the action. An id of -1 goes to the
     * superclass, and so does any group not listed below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Remembers the row and opens progress dialog 3, whose onPrepareDialog starts the actual
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    // Write access to system settings is obtained first when it is missing; the
                    // storage permission step follows after onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, itemId);
                    }
                }
            }break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND, itemId);
                    }
                }
            }break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM_SOUND, itemId);
                    }
                }
            }break;
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null) {
                            String description = describeItem(listItem);
                            // Falls back to the resolved sharing name when the description
                            // names no track (no title or URI).
                            if (description.equals(getString(R.string.listening_to, ""))) {
                                description = getString(R.string.listening_to, ThemeResolver.getAppName(this, sharedId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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
            }break;
            case 11: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(itemId);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching earlier ones
                        // for other rows, which would otherwise be returned with their old extras,
                        // since flags 0 keep an existing match unchanged.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = listItem.title;
                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio181767_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio181767_PlaylistManager.createLoadIntent(this,
                                "Radio181767_playlist.json");
                        // A pending load request for the playlist file travels with the play
                        // request, alongside the playlist id and manager prefix.
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // With the cache service bound, the download call receives the play
                            // PendingIntent; otherwise an explicit DOWNLOAD intent carries the
                            // URI, the autoplay flag and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(listItem.uri, false, true, pendingPlay);
                            } else {
                                Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }break;
            case 12: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(itemId);
                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // The same download is requested either directly or through a DOWNLOAD
                        // intent with autoplay off, depending on whether the cache service is
                        // bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(listItem.uri);
                        }
                    }
                }
            }break;
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem listItem = playlist.getItem(itemId);
                        if (listItem != null) {
                            audioCacheService.cancelDownload(listItem.uri);
                        }
                    }
                }
            }break;
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }break;
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the player holds.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }break;
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }break;
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean clear = false;
                    // On the current track of the playing list, playback rewinds and the stored
                    // progress resets; on any other row only the stored progress resets, and only
                    // with the cache service bound. The list is redrawn only after a change.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.rewind();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        clear = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        clear = true;
                    }
                    if (clear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }break;
            case 19: {
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(itemId);
                    if (listItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", listItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheFile(listItem.uri);
                        }
                    }
                }
            }break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Options that are not handled here fall through to the superclass, because handled becomes
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            // The scroll position is saved before the list is expanded again, so it can be
            // restored when the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            // Share text comes from the active player's now-playing text plus the URI of a remote
            // current item, or from the list's current item while the player is idle; with no
            // text, the app name is used.
            case R.id.share: {
                String extraText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, currentText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    extraText = describeItem(currentItem);
                }

                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, ThemeResolver.getAppName(this, sharedId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);
            }
            break;
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                        setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                        setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                        setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
            }
            break;
            default: {
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the player and starts it at the list's current index, or at 0
     * without a list. Previous and next go through the player while it holds this list; otherwise
     * they move the list's own current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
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
            } else
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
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
            } else
            if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode
                // getPlaylistMode resolves.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF, and the button cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    }break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    }break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    }break;
                    default:
                    break;
                }
            }
        }
    }

    /**
     * The scroll position is saved whenever the screen leaves the foreground, so restoreListScroll
     * finds it on the next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The request code selects the ringtone type for the stored row. An empty grantResults array,
     * as after an interrupted request, sets nothing, and the pending request is cleared for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionIndex, RingtoneType.RINGTONE);
                }
            } break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionIndex, RingtoneType.NOTIFICATION);
                }
            } break;
            case REQUEST_CODE_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingPermissionIndex, RingtoneType.ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * After the settings screen, a granted write access continues to the storage permission step
     * with the stored request; a refused one drops it. Every result is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingPermissionIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the delayed ad into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }
}
