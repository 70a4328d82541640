/*
 * Shows a radio playlist whose tracks come from resource arrays, and plays them through a bound
 * background audio service. The playlist is either built at once from the arrays or loaded,
 * expanded and saved by a separate playlist manager service, which reports back through local
 * broadcasts. Each delivered playlist goes through refreshTrackList, to fill the list, and
 * syncServicePlaylist, to pass it to the player. Playback commands go out as service intents.
 * Player state comes back through AudioServiceReceiver broadcasts and a once-a-second position
 * poll, which drive the title, time, blink and play/pause controls. The service binding and all
 * receivers are set up in onStart and released in onStop, and the context-menu permission flows
 * keep their request in pendingRequestCode and pendingTrackIndex until the request ends.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so refreshTrackList passes this instance to the
 * adapter three times.
 */
public class Radio181776 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * Every request to the playlist manager, whether load, save, expand or the load intent built
     * for cached playback, names this same file, so they all read and write one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio181776_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the maximum age of a saved
     * playlist that loadPlaylist accepts. onCreate passes 0 instead while a track info dialog is
     * showing or being restored.
     */
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. One is the info
     * dialog with its filled text sections, the other the indeterminate progress dialog shown
     * while the info lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These codes also name the sound kind to set. startSetSound and onRequestPermissionsResult
     * map them to the setAsSound kinds 1, 2 and 4 (ringtone, notification, alarm).
     * REQUEST_MANAGE_WRITE is the activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_MANAGE_WRITE = 50;

    /**
     * Context menu group ids. Each entry's item id carries the row position, so
     * onContextItemSelected switches on the group and uses the item id as the track index.
     * onCreateItemContextMenu adds only the info, ringtone, notification, alarm and share groups.
     * The others are handled if an entry with their group is selected.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_AUDIO_FILE = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_DELETE_AUDIO_FILE = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM_FROM_URL = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_STOP_AND_DELETE_LOCALLY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_LOCALLY = 19;

    /**
     * Keys for saved state. List index, player state and current track go to the activity's own
     * preferences. Shuffle and repeat mode go to the shared file from getPrefs. The other keys
     * belong to the bundle written by onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";
    private static final String STATE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String STATE_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_KEY_TI_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TI_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TI_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TI_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TI_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TI_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    private static final String STATE_KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Taken in onCreate. onStart registers the three receivers on it and onStop unregisters them
     * from it, so both must use this same instance.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    @SuppressWarnings("PointlessBooleanExpression")
    private static boolean initialized = (0 == 0);

    /**
     * Set true when a configuration-change instance is being retained and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist that needs expanding. In that case the
     * playlist arrives through the manager service, is saved on stop and is reloaded on restart
     * instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item was removed because
     * refreshNeeded is false. showRefreshAction and hideRefreshAction check it before expanding or
     * collapsing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner that was asked for before the menu existed. onCreateOptionsMenu
     * shows it once the item is available. It is also saved in the bundle so a rebuilt menu shows
     * it again.
     */
    private boolean progressWhenReady;
    /**
     * True only on a fresh launch that did not come from a notification. It is cleared once a play
     * attempt for track 0 has been decided, whether or not that attempt started playback.
     */
    private boolean autoPlayOnStart;
    /**
     * Assigned in onCreate and used afterwards without null checks, through getAdapter calls in
     * many handlers, so onCreate must run first and the layout must contain the list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Stays -1 if the default display cannot be read in onCreate.
     */
    private int rotation = -1;

    /**
     * -1 until onCreate fills it from ThemeResolver. It is then passed to ThemeResolver.getAppName
     * for the share text fallback.
     */
    int themeColor = -1;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * saved in the bundle, so a lookup in progress can restart after recreation. It is cleared on
     * success, failure or cancel.
     */
    AudioItem pendingItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask pendingTask;
    /**
     * Marked volatile. It is written from lookup callbacks and read when a new stream lookup is
     * prepared.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none. It is reset to
     * -1 after the first play attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds a set-as-sound request while permission dialogs or the settings screen are up. -1 in
     * either field means nothing is pending. Every path that ends the request, whether accept,
     * decline, cancel or result, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Obtained from the binder in onServiceConnected. It stays set after an unbind in onStop and
     * becomes null only in onDestroy, which is why serviceBound is tracked separately.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. When the service already holds a matching playlist, this
     * field is replaced by the service's instance, so both then share current index and state.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding cacheObserver;
    private CacheStatusTask cacheTask;

    /**
     * View of the info dialog, inflated anew each time the dialog is created. The trackInfo
     * strings below feed onPrepareDialog and pass through the bundle, so a dialog shown before
     * recreation shows the same text afterwards.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is read from the live view in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Read from player preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so repeated shuffle or repeat toggles replace the text
     * shown instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Both start as white with alpha 0xdf (223 of 255, about 87% opaque). applyThemeColor replaces
     * them from the toolbar theme or the swatch colour.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Views found lazily by the helpers that use them. onStop nulls trackTitleView and seekBar so
     * later calls find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * All permissions start true. They decide both which context-menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;
    /**
     * Flipped on every blink tick. Its value before the flip decides whether the time view is
     * shown or hidden on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed. Dialog removal and toasts from lookup
     * callbacks are posted through it, so they run on its looper.
     */
    private final Handler handler = new Handler();

    /**
     * bindingInProgress stops onStart from binding a second time while a bind is still waiting for
     * its connection. playTrack binds only when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Set by cacheConnection. While audioCacheService is null, the download and delete actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the audio service. On connect it picks up the service, refreshes the controls,
     * settles which playlist instance both sides use, and then makes the pending autoplay attempt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through a reference whose get() may return null, which
            // is why every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist checks, so they reflect the service
            // even when no playlist has been loaded yet.
            updatePlaybackUi();
            // A service already paused on this playlist resumes the blinking time display, as the
            // Paused broadcast would.
            if ((audioService != null) && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Autoplay never interrupts the service, as in refreshTrackList: it starts a
                // track only when the service is stopped, or paused on some other playlist.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(svcPlaylist));
                // If the service has no tracks, it takes this playlist. If it holds the same
                // playlist, this activity adopts the service's instance and updates the adapter.
                // If it holds a different playlist, it is left alone and nothing is pushed.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Using the service's own object keeps the highlighted row and the player's
                    // current index the same without any copying.
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }
                // A requested track takes precedence over the start-of-session autoplay of track
                // 0. Both flags are cleared even when canAutoPlay is false, so a later reconnect
                // does not start playback. Example: a relaunch with AutoPlayTrack 2 while the
                // service plays this playlist leaves it playing and clears the flags.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is first pointed at its shared cache file, then the entries from this
            // activity's own cache file are merged in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The order matters: loadAndMerge runs after setCurrentFile has chosen the file the
            // entries merge into.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181776_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the time display to make it blink while playback is paused.
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is set from the flag before it flips, so successive ticks alternate
                // between shown and hidden.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts a set-as-sound request for a kind and row. If storage write permission is missing, it
     * either explains and then requests, or requests directly. The reply reaches
     * onRequestPermissionsResult with the kind as request code. If permission is already granted,
     * it calls setAsSound at once and clears the pending request.
     */
    private void startSetSound(int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is not
        // yet granted.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True after an earlier denial where the user may still be asked. An explanation
            // dialog is then shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending kind is used as the request code, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Radio181776.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the request, so stale values are not reused by a
                                // later settings result.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Pending values stay set here because onRequestPermissionsResult still needs
                // pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Maps request codes to setAsSound kinds: ringtone 1, notification 2, alarm 4. Any
            // other code sets nothing, but the pending request is still cleared below.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, 1);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(trackIndex, 2);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns the display name for a sound kind. Only 1, 2 and 4 are accepted. Any other value
     * throws IllegalArgumentException, so callers must pass one of those kinds.
     */
    private String getName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(id);
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream, and that ringtones are possible on this device. Each
     * failure shows a long toast and returns. When all pass, it starts SetRingtoneService with the
     * item, the playlist folder and the kind.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = null;
        // An out-of-range index leaves selectedItem null, which leads to the could-not-get-item
        // toast instead of an exception.
        if (playlist.isValidIndex(trackIndex))
            selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no fixed file to install, so they are refused for every kind.
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone kind needs telephony. Notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasTelephony() && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The service is given the item itself plus the folder, which turns a relative asset uri
        // into a path. Results come back as the RINGTONE_SET or ERROR broadcasts registered in
        // onStart.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Moves the playlist's current index, then plays only if the adapter returns an item and a
     * service reference exists. It hands this playlist to the service, sends a play intent with
     * the index through startService, so playback does not depend on the binding, and binds if
     * needed. If already bound, it refreshes the controls at once.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item is looked up through the adapter, so an index the adapter cannot resolve ends
        // the call after only the current index has moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the now-playing text. setTrackTitle then finds the view again.
            trackTitleView = null;
            // Reached after onStop has unbound while audioService still holds its reference.
            // Binding again restores the connection and runs onServiceConnected.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Polls the service position and shows it on the seek bar, or on the time text alone when
     * there is no seek bar. It reposts itself every 1000 ms only while the service reports
     * playing, so a pause or stop ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the player has no position yet. The time then reads 0:00 instead of
                    // a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Rescheduling through the view's own post queue ties the loop to that view. A
                    // loop posted this way stops once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds an empty playlist shell with the fixed key, the saved shuffle mode, repeat off and
     * this class as owner, and hands it to the manager. It then sends an EXPAND request naming the
     * four resource arrays and the file name, and shows the refresh spinner. The spinner is hidden
     * when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181776.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181776_PlaylistManager.class);
        final String path = "Radio181776/radio_playlist_28";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = path;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The playlist shell goes through the manager's static setter rather than an intent extra,
        // and it is set before the intent is sent.
        Radio181776_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181776_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181776_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181776_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181776_track_types);
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded result to the shared file.
        // That is why the EXPANDED branch of the receiver does not call savePlaylist itself.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records progressWhenReady, and
        // onCreateOptionsMenu shows the spinner later.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only on the first call and swapping
     * its playlist afterwards. It then restores the saved scroll position and makes the same
     * autoplay attempt as onServiceConnected. When neither autoplay flag is set it returns early,
     * and nothing is cleared.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;
        // The adapter is created once with this activity as all three listeners. Later playlists
        // are swapped in, so the adapter and its listeners survive reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio181776));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolling is restored after the adapter has its data, so the saved position refers to
        // rows that now exist.
        restoreScrollPosition();
        // Autoplay waits for both a playlist and a service. Whichever of this method or
        // onServiceConnected finds both first makes the attempt.
        if ((playlist != null) && (audioService != null)) {
            // Playback starts only if the service is stopped, or is paused on another playlist. A
            // service paused on this same playlist stays paused. Example: if the user paused track
            // 3 here and the list reloads, track 3 is not restarted.
            if (autoPlayTrack >= 0) {
                boolean inSync = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !inSync))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean inSync = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !inSync))
                    playTrack(0);
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat mode, separate from the activity's own
     * preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode if there is one. Otherwise it falls back to this playlist's
     * mode, then the service's, then SEQUENTIAL. A saved name that is not an enum constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String saved = getPrefs().getString(STATE_KEY_PLAYLIST_MODE, null);
        // valueOf needs the exact constant name written by setShuffleMode, such as "SHUFFLE".
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Scrolls to the index stored by saveListState, or to the top (0) if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. It does nothing without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty or one row is
            // taller than the screen. It is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // The state name is written through name(), so any reader must turn it
                        // back with PlayerState.valueOf.
                        editor.putString(STATE_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on storage before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible after stopping, so a blink that stopped on a hidden tick does
     * not leave the time blank.
     */
    private void stopBlinking() {
        if ((blinkTicker != null) && (currentTimeView != null)) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * False when no cache service is connected or the path is null or empty. Otherwise it checks
     * whether the file exists at the path the cache service resolves.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null new playlist does nothing. A service with no playlist simply
        // takes the new one, with no index or state copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.init();
                // If the service's playlist equals this activity's current playlist, the index is
                // left as it is. Otherwise only a playlist with the same identity continues, and a
                // different one returns without being handed over.
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it points at the item actually playing.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri. Example: if a reload reorders tracks and the playing
                    // track moves from row 2 to row 5, the index becomes 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's current state, so rows drawn from it show
                // the right playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for an empty service, an equal playlist, or one with the same identity. In
            // each case the service switches to the new instance with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission needs no runtime grant. From that
     * level on, the user must allow it on a system screen.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Returns true when no TelephonyManager is available. It returns false only when the device
     * reports no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the fully mounted state counts. Read-only or shared storage is treated as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even without a menu item, so a menu built later does not show a
     * spinner that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. For an active player it writes the title if
     * the title view is not cached, writes the position, and starts the position poll if playing.
     * Otherwise it resets the time. The play/pause buttons then follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is written only while the title view is uncached. A cached view is
                // kept up to date by NOW_PLAYING_TEXT_CHANGED broadcasts instead.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int time = audioService.getPosition();
                if (time != -1)
                    setTimeText(TimeFormatter.format(time));
                else
                    setTimeText("0:00");
                // The poll posts through the time view, so it needs that view. Without it no poll
                // is started.
                if (audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }
            // Called outside the isActive check, so an inactive player still shows the play
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write the current playlist to the shared file. The playlist goes through
     * the static setter, as in expandPlaylist, and the manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181776.PlaylistManager.action.SAVE", null,
                this, Radio181776_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio181776_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the base activity the layout to inflate. The controls stub and the list are found in
     * it during onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class calls this to decide whether the parent screen can be reached. The answer
     * comes from the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases "Radio" and adds "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True whenever the service's playlist is the same as this one, including while paused or
     * stopped. It says which playlist the service holds, not whether sound is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows pause and hides play only when refresh is true and the service holds this playlist. In
     * every other case play is shown, so exactly one of the two buttons is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean refresh) {
        boolean cyclingBetweenPauseAndPlay =
                refresh && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (cyclingBetweenPauseAndPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (cyclingBetweenPauseAndPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value never counts as new. Anything else is new unless it equals the last value
     * stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Ignores null or empty messages. The reused toast keeps only the newest text.
     */
    private void showToast(String message) {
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
     * Records the request, then offers the system write-settings screen. Accepting opens it with
     * REQUEST_MANAGE_WRITE, and onActivityResult resumes with startSetSound if the grant was
     * given. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this one app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener and are told apart by the which argument. Dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * With -1, the text colour comes from the toolbar theme attribute, and stays as it was if that
     * attribute is missing. Any other value is used as given. It then tints the play, pause and
     * stop icons with SRC_IN, keeping only their shapes, and colours the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int a = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (a != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, a));
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        // The secondary colour starts as the text colour and is refined from the themed context
        // only when the toolbar theme attribute exists.
        secondaryColor = textColor;
        int a = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (a != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, a), textColor);
        }

        // Views are looked up each time rather than taken from the cached fields, so the tint
        // applies even before those fields are filled.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the base class that this activity does not apply its own window colour.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
     * state, read the launch intent, decide autoplay, and then obtain the playlist. The playlist
     * comes either from the manager, when it is busy or the playlist is expandable, or from the
     * resource arrays directly. The ad, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181776_activity_title);

        // Replaces the stub with the radio controls layout. NO_ID keeps the inflated root's own id
        // instead of giving it a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up after the stub is inflated, so views from the inflated
        // controls can be found.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size tells the list that item changes will not resize it, which saves layout
        // passes when notifyDataSetChanged runs.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once. A value other than -1 is kept.
        if (themeColor == -1)
            themeColor = ThemeResolver.getAppNameResId(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored bundle brings back the dialog flag, the last failed lookup value and all
            // info text, so the managed dialogs can be rebuilt as they were.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_HTML);

            // A saved pending item means a lookup was in progress. restoringTrackInfo then forces
            // a fresh playlist load below, with age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(STATE_KEY_TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_KEY_TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_KEY_TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_KEY_TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TI_SCROLL_Y, 0);

            // A status text that was showing before recreation is put back on the title at once,
            // before the service reconnects.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(STATE_KEY_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }

        // A missing launching intent leaves autoPlayTrack at -1 and fromNotification false.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 plays automatically only on a first creation that did not come from a
        // notification. A recreation, which has a bundle, or a notification launch never autoplays
        // it.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // While the manager is busy, no new load starts. Its broadcast will deliver the playlist.
        // On a first creation the flags are still computed so the menu knows whether to keep
        // refresh, and the spinner shows if the busy step is expansion.
        if (Radio181776_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio181776_track_types,
                        R.array.Radio181776_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio181776_PlaylistManager.isExpanding(this))
                showRefreshAction();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181776_track_types,
                    R.array.Radio181776_track_files);
            // Expandable playlists are loaded from the saved file. An answer of
            // PLAYLIST_NOT_LOADED leads the receiver to expand from resources instead.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Age 0 while info is showing or being restored, one day otherwise. The value is
                // passed on as the maximum age of the saved file that loadPlaylist accepts.
                long maxAge = (showingTrackInfo || restoringTrackInfo) ?
                        (0) : (SAVED_PLAYLIST_MAX_AGE_MILLISECS);
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built right away from the four resource
                // arrays and shown, with no manager involved.
                final String path = "Radio181776/radio_playlist_28";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = path;
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio181776_track_files,
                        R.array.Radio181776_track_titles,
                        R.array.Radio181776_track_descriptions,
                        R.array.Radio181776_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }
        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad);

        // Keeps the display rotation at creation time. It stays -1 if no display is available.
        WindowManager w = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = w.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor resolve colours from the toolbar theme. onToolbarSwatchReady
        // may later apply the swatch colours.
        applyThemeColor(-1);
    }

    /**
     * Keeps share as an always-shown action with its icon, or removes it. Keeps refresh only when
     * refreshNeeded, and shows a spinner that was asked for before the menu existed. The base
     * class finishes the menu with the final false argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshNeeded is true only for expandable playlists, so a fixed playlist never shows the
        // refresh action.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class adds its own items after this screen's items are set up.
        boolean ok = super.onCreateOptionsMenu(inflater, menu, false);
        return ok;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);
        return ok;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position and player state are saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, reads the manager's saved status after the screen returns from
     * stopped. EXPANDED starts a new expansion. SAVED reloads the file with the one-day limit. Any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            final AndromoActivity activity = this;
            AdLoader.refresh();
            PlaylistStatus status = Radio181776_PlaylistManager.readStatus(activity);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that an instance is being kept across a configuration change. onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending lookup only when one is running, and takes the dialog's scroll from the
     * live view only when the info dialog is showing. Otherwise the last stored trackInfoScrollY
     * stays in the field and is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog at save time, because only the view knows how
        // far the user has scrolled.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_TI_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_KEY_TI_TITLE, trackInfoTitle);
        outState.putString(STATE_KEY_TI_ALBUM, trackInfoAlbum);
        outState.putString(STATE_KEY_TI_ARTIST, trackInfoArtist);
        outState.putString(STATE_KEY_TI_YEAR, trackInfoYear);
        outState.putString(STATE_KEY_TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_KEY_TI_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_KEY_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * The info dialog gets a freshly inflated view. Both OK and cancel clear showingTrackInfo, so
     * a closed dialog is not rebuilt after recreation. The progress dialog's cancel stops the
     * lookup and removes the dialog, so the next showDialog creates and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced on every creation. onPrepareDialog and
                // onSaveInstanceState read whichever view belongs to the current dialog.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Removing the dialog, rather than only dismissing it, makes the next request
                // create a new one and run onPrepareDialog, which starts a new lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Runs before each display of a managed dialog. For the info dialog it fills every section
     * from the trackInfo fields. For the progress dialog it starts the lookup for pendingItem, so
     * showing that dialog is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the no-title text. Every other section is
                        // hidden entirely when empty.
                        String title = ((trackInfoTitle != null) && trackInfoTitle.length() > 0) ?
                                (trackInfoTitle) : (getString(R.string.track_has_no_title));
                        tv.setText(title);
                    }
                    // Each optional section (artist, album, year, stream status, description) has
                    // a heading, a divider and a text view. All three are shown together when the
                    // value is non-empty and hidden together otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll view is restored only when a description exists, since
                            // the description is the long part that can scroll.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout. Scrolling before
                                // the content is measured would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses a lookup by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a file descriptor, and all other items use HttpTrackInfoTask on the
            // uri. Every path ends by removing the progress dialog and either showing info or a
            // short toast. With no pending item it only removes the dialog and toasts.
            case DIALOG_GET_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A stream is queried only if its uri differs from lastBadHtml. When they
                        // match, or the uri is null, the dialog opens at once with an empty
                        // status.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {

                                @Override
                                public void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Stores the returned text so a repeat of the same failure can
                                    // be recognised. Removal of the progress dialog is posted to
                                    // the handler.
                                    if (isNewBadHtml(html)) {
                                        lastBadHtml = html;
                                    }
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                            }
                                        });
                                }
                            };
                            // Kept in pendingTask before execute, so a cancel during the lookup
                            // can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // With an empty status, showTrackInfo shows the title and description
                            // only, with no listener lines.
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        // pendingItem stays set while the lookup runs, so a recreation can restart
                        // it from the bundle.
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                if (info != null) {
                                    // Artist, album and year come from the tags, the rest from the item.
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    pendingTask = null;
                                    pendingItem = null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    return;
                                }
                                // Without tags the lookup counts as failed.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio181776.this, R.string.could_not_get_track_info,
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        };
                        // Asset items are read from the app's packaged assets. The path is
                        // prefixed with the playlist folder when there is one.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                AssetManager assetManager = getAssets();
                                String filePath = item.uri;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves the uri as it is.
                                if (folderPath != null && !"".equals(folderPath))
                                    filePath = folderPath + "/" + item.uri;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor. The catch below then ends the lookup
                                // with the could-not-get-info toast.
                                AssetFileDescriptor afd = assetManager.openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Radio181776.this, R.string.could_not_get_track_info,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Reached when the dialog is prepared without a pending item, for example
                    // after a cancel cleared it. The dialog is removed and the user is told the
                    // info is unavailable.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio181776.this, R.string.could_not_get_track_info,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * A grant (0) resumes the request with the saved row. An empty result array, which comes from
     * an interrupted request, sets nothing. Other codes go to the base class. The pending request
     * is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // setAsSound repeats all its own checks, so a row that became invalid while the
                // prompt was up only produces an error toast.
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsSound(pendingTrackIndex, 1);
                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsSound(pendingTrackIndex, 2);
                break;

            case REQUEST_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsSound(pendingTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even for codes that are not this screen's own, so no stale request survives a
        // permission reply.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the row position. An id of -1 marks an entry this screen did not add, and it
     * goes to the base class. Otherwise the group decides the action, and groups not listed here
     * also fall back to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ok;
        // Entries added by onCreateItemContextMenu carry the row position as their item id, as
        // this method expects.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            ok = super.onContextItemSelected(item);
        } else {
            boolean handled = true;
            Intent intent;
            switch (item.getGroupId()) {

                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
                    // Setting a sound needs two grants: write-settings first, through the system
                    // screen, then storage, inside startSetSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            startSetSound(REQUEST_PERMISSION_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE,
                                    trackIndex);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            startSetSound(REQUEST_PERMISSION_NOTIFICATION, trackIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION,
                                    trackIndex);
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            startSetSound(REQUEST_PERMISSION_ALARM, trackIndex);
                        else
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, trackIndex);
                    }
                    break;

                // Shares a plain-text description of the row's track. An empty description becomes
                // "listening to" plus the app name. A missing playlist or item gives an error
                // toast and no share.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String info = describeTrack(audioItem);
                                // describeTrack returns empty for an item with neither title nor
                                // uri, which is what leads to the app-name fallback.
                                if (info.length() == 0) {
                                    info = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, info);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Setting pendingItem and then showing the progress dialog starts the lookup,
                // because onPrepareDialog reads pendingItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live tracks are queued. Without a connected cache
                // service, a DOWNLOAD intent is sent instead, with autoplay off.
                case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.AlteZo.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Needs a connected cache service. Without one the entry does nothing.
                case CONTEXT_MENU_GROUP_DELETE_AUDIO_FILE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Streaming and playing a row both go through playTrack, which starts playback at
                // that index in the service.
                case CONTEXT_MENU_GROUP_STREAM_FROM_URL:
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Downloads the track and starts playback afterwards. It builds a play intent
                // carrying the index, player type, playlist id, manager prefix, optional title and
                // a nested playlist-load PendingIntent. That intent is wrapped in a PendingIntent
                // and given to the download request as its autoplay intent, either directly or
                // through a DOWNLOAD intent.
                case CONTEXT_MENU_GROUP_PLAY_AUDIO_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // separate. Pending intents that match in code and intent would
                                // otherwise be shared, and their extras reused.
                                int audioPlayerIntentRequestCode = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String audioTitle = audioItem.title;
                                Intent audioPlayerIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                audioPlayerIntent.putExtra("com.AlteZo.extra.TRACK_INDEX",
                                        trackIndex);
                                audioPlayerIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                                // The playlist id is added only when a playlist exists. The local
                                // variable here shadows the field within this block.
                                if (playlist != null) {
                                    audioPlayerIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                audioPlayerIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio181776_PlaylistManager.getPrefix());
                                if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                    audioPlayerIntent.putExtra("com.AlteZo.extra.TITLE", audioTitle);
                                }
                                Intent playlistLoadIntent = Radio181776_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                // The nested intent asks the manager to load the shared playlist
                                // file, so whatever receives it can rebuild the playlist.
                                audioPlayerIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                playlistLoadIntent, 0));
                                PendingIntent autoplayIntent =
                                        PendingIntent.getService(this,
                                                audioPlayerIntentRequestCode,
                                                audioPlayerIntent, 0);
                                // A null PendingIntent means no download is requested, and the
                                // user sees the unable-to-start toast instead.
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false,
                                                true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.AlteZo.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.AlteZo.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds. Choosing them on any other row does nothing.
                case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_TRACK:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the kept position of the row's track. For the track currently playing
                // from this playlist, the player is rewound as well.
                case CONTEXT_MENU_GROUP_STOP_AND_DELETE_LOCALLY:
                    if ((audioService != null) && (playlist != null)) {
                        boolean areTracksEqual = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        boolean needRefresh = false;
                        if (areTracksEqual) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // The track is rewound, and its kept position goes back to the
                            // start.
                            audioService.rewind();
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        } else {
                            // For a row that is not current, only the stored position is reset,
                            // and that needs a connected cache service. Without one the list is
                            // not redrawn.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            // Rows show the track's state, so the list is redrawn after the
                            // rewind.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the track's cached file, directly when the cache service is connected,
                // or through a DELETE intent otherwise.
                case CONTEXT_MENU_GROUP_DELETE_LOCALLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Groups not listed above are handled by the base class, and its result becomes
                // the return value.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
            ok = handled;
        }
        return ok;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference changed while the screen was stopped applies on
        // return.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent for player type 3 unless already bound or binding. The
        // connection callback then settles the playlist and any autoplay.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent intent = new Intent("com.AlteZo.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only if its field is null. onStop unregisters each one and
        // nulls its field, so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // Listens for the manager's load, not-loaded, saved, expanded and error broadcasts for
        // this playlist.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.AlteZo.Radio181776.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from the still-held service reference before the new connection
        // completes.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds, unregisters all receivers, drops the cached views and hides the
     * refresh spinner. Playback started through startService is not stopped here.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids asking for a second write while the
        // first is still in progress.
        if (playlistExpandable) {
            if (!Radio181776_PlaylistManager.isSavingOrExpanding(Radio181776.this)) {
                savePlaylist();
            }
        }
        // Cancelled with interruption allowed. onPostExecute then skips the list redraw because
        // the task is cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also clears bindingInProgress, so the next onStart binds again. A bind still
        // waiting for its connection is unbound too.
        if (serviceBound || bindingInProgress) {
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
        // The cached views are dropped so lookups after restart find the current views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels a running lookup and drops the service reference before the base teardown, so late
     * callbacks find no pending task or service.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181776_activity_title);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A background other than -1 colours the music_controls layout. The text colour always goes to
     * applyThemeColor, where -1 means resolving from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, and the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles shuffle, repeat, stop, share, go-to-current and refresh items. ok stays false for
     * unhandled items, for the shuffle items, and for repeat items when no playlist exists, and
     * those go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;
            }

            // Stop sends the service's stop action for whatever it plays, even a playlist from
            // another screen.
            case R.id.stop: {
                if ((audioService != null)) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            }

            case R.id.share: {
                String info = "";
                // With an active player, the text is "listening to" plus the now-playing text,
                // unless that is the no-track text, followed by the uri for remote items. Example:
                // now playing "Song" from a remote stream gives the listening_to text for "Song",
                // a space, then the stream's uri.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, nowPlaying);
                    }
                    // The uri can be added even when the now-playing text was skipped. The result
                    // is then the bare uri, without the listening_to wrapper.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (info.length() > 0)
                            info += " ";
                        info += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Without an active player, the playlist's current item is described, but only
                    // if a current index is set.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        info = describeTrack(currentItem);
                    }
                }
                // Any case that produced no text falls back to "listening to" plus the app name,
                // so the share sheet never gets empty text.
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                ok = true;
                break;
            }

            // Always answers that there is no current track, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            }

            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            }
        }
        // Unhandled items reach the base class, which covers the home and navigation items.
        return ok ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object
     * or a different one, stores its name in getPrefs, and shows the toast if one is given.
     * getPlaylistMode reads the stored name first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The local variable hides the field from here on, so the lines below change only the
        // service's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The stored name overrides both playlists' modes in getPlaylistMode, so this keeps the
        // toggle's next read in step.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Sets the repeat mode on the service through its setter and on this playlist directly, stores
     * the name in getPrefs, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                String key = STATE_KEY_REPEAT_MODE;
                editor.putString(key, mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and adds the uri when
     * shareable. Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A non-empty
     * result is wrapped in the listening_to text; an empty one stays empty for the caller's fallback.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Fields are joined in the order artist, album, year, separated by ", ". Example:
                // with only album "B" and year "2001", "Song" becomes "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                info = title;
                // Remote items also carry their uri after a space, so the shared text includes the
                // stream address.
                if (item.isRemote()) {
                    if (info.length() > 0)
                        info += " ";
                    info += item.uri;
                }
            } else {
                // With no title, the uri alone is described; with neither, the result is empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    info = item.uri;
            }
        }
        // Only non-empty text is wrapped, so callers can test for length 0 to choose their own
        // fallback.
        if (info.length() > 0)
            info = getString(R.string.listening_to, info);
        return info;
    }

    /**
     * After the write-settings screen returns, a grant resumes the pending request through
     * startSetSound, which checks storage permission next. No grant drops the request. Both
     * pending values must be set for the resume to happen. The base class always gets the result
     * too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE: {
                if (canWriteSettings()) {
                    // The result code is not used. The current permission state is checked
                    // instead, because the settings screen does not report whether the user
                    // changed anything.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        startSetSound(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes control-bar clicks. Previous and next go to the service when it holds this playlist.
     * Otherwise they move this playlist's index and redraw the rows, or toast if there is no
     * playlist. Play hands this playlist to the service. Pause and stop send service actions. The
     * indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {

                // Moving the index without the service only changes which row is marked. No
                // playback starts.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Play always gives the service this playlist first, then starts at its current
                // index, or at 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX",
                                (playlist != null) ? (playlist.getCurrentIndex()) : (0));
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.next:
                    if (isPlaylistPlaying()) {
                        intent = new Intent(audioService.getNextAction(), null,
                                Radio181776.this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Toggles between the two modes using the effective value from getPlaylistMode, so
                // a saved preference decides the direction even if the playlist differs.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each. With no playlist the mode counts as OFF, so the next state is
                // ONE_TRACK, and only the service and preferences take it.
                case R.id.indicator_repeat: {
                    // The playlist's own field is the source of the current mode, not the stored
                    // preference.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer bound to data, are ignored. Any other position
     * starts playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a menu only for valid rows. The item title is the header, with track info offered
     * when the item exists. The ringtone entry also requires telephony. Every entry's item id is
     * the row position, which onContextItemSelected uses as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is left out on devices without a phone, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks the manager to load the shared file, accepting it only if it is no older than the given
     * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAgeMillisecs) {
        Intent intent = new Intent("com.AlteZo.Radio181776.PlaylistManager.action.LOAD", null,
                Radio181776.this, Radio181776_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.AlteZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. A load or expansion takes the manager's current
     * playlist, resets repeat to OFF and shuffle to the stored mode, passes it to the service and
     * rebuilds the list. A failed load falls back to expansion. An expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean inSync;
            Playlist playlist;
            // After loading, the playlist is saved again and the controls are refreshed. A service
            // paused on it resumes the blinking time display.
            if ("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service with the
                // previous playlist. A service with no playlist counts as in sync, and a missing
                // service does not.
                inSync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio181776.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Radio181776_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio181776.this.playlist = playlist;
                    Radio181776.this.playlist.repeatMode = repeatMode;
                    Radio181776.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio181776.this.playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (inSync) {
                        audioService.setPlaylist(Radio181776.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to rebuilding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded branch, except that the playlist is not saved here, because
                // the expand request already asked the manager to save. The spinner is hidden at
                // the end.
                inSync = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(Radio181776.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Radio181776_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio181776.this.playlist = playlist;
                    Radio181776.this.playlist.repeatMode = repeatMode;
                    Radio181776.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio181776.this.playlist);
                    refreshTrackList();
                    if (inSync) {
                        audioService.setPlaylist(Radio181776.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hidden even when no playlist came back, so the spinner cannot stay on after an
                // expansion.
                hideRefreshAction();
            } else if ("com.AlteZo.Radio181776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181776.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws on
                // any other value. Only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        }
    }

    /**
     * Mirrors audio service broadcasts on the controls, but only while the service holds this
     * playlist. Broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Filters out broadcasts about playlists started from other screens, so their progress
            // and titles do not appear here.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlayerState name.
                // Preparing resets position and shows pause. Stopped resets and may clear the
                // title. Playing refreshes everything. Paused shows play and starts the blink.
                // After any state change, the rows are redrawn.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stopped player keeps the no-track text but clears any other title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The comparison uses the saved status text, not the view, so it still
                        // works after the title view was dropped.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Only the buttons and the blink change. The position stays where playback
                    // paused.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows show each track's play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra reads as 0. The seek bar is updated only when it has been
            // found. The time text is updated in both cases.
            if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty or missing text becomes the no-track text. A real text is blanked while the
            // player is stopped and the title shows something other than no-track, so a stopped
            // player does not show a stale title.
            if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // Only non-empty text goes through the stopped-player check.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // A track change has no handler here. An error with a message shows the message in the
            // title.
            if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.AlteZo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Finds the time view lazily. Text is silently dropped if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved in the
     * bundle and reapplied in onCreate.
     */
    private void setTrackTitle(String text) {
        // statusText is also what the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
        // against the no-track text.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler. It builds the
     * info text from the stream status, blanks artist, album and year, takes the description from
     * the item, resets the scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        pendingTask = null;
        pendingItem = null;
        // Posting moves the dialog changes onto the handler's looper, whatever thread delivered
        // the result.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String status7 = "";
                    // With no status, only the item title is shown, and the status section stays
                    // empty and hidden.
                    if ((status == null) || (status == ShoutcastStatus.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        // A stream song title is added under the item title after a blank line.
                        // Example: item "Station" playing "Tune" gives "Station", an empty line,
                        // then "Tune".
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (status.getSongTitle().length() > 0) ?
                                (item.title + newLine + newLine + status.getSongTitle()) :
                                (item.title);
                        // Status lines, in order: online or offline (any non-zero streamStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, separated by the platform line separator.
                        status7 = getString((status.streamStatus != 0) ?
                                        (R.string.metadata_status_online) :
                                        (R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        status.currentListeners, status.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        status.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        status.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        status.bitrate);
                    }
                    trackInfoShoutcast = status7;
                    // Streams have no tags, so these sections are blanked and onPrepareDialog
                    // hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
    }

    // Reconciles the cached download states with the files on storage and the player's state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads it immediately and has no null
         * check.
         */
        Radio181776 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both checks are read once per run. A change while the loop runs applies on the
                // next run.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Here "playing" means the service holds this playlist, not that sound is
                    // playing. Otherwise the current item is the empty item, which no track
                    // matches.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // Only tracks the cache service knows about are reconciled. Others are
                            // skipped.
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A track marked saved whose file is gone, or whose storage is
                                // unusable, loses the mark. A downloaded but unsaved track gains
                                // the mark when its file exists, or goes back to NONE when it does
                                // not.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Either result changes a row's look, so changed is set in
                                    // both cases.
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above, so a track just reset to NONE is still judged by its old
                                // state.
                                CacheItem.State status = cacheItem.state;
                                // Queued tracks are asked for again while downloads are allowed. A
                                // PLAYING or STREAMING mark on any track other than the player's
                                // current one is set to STOPPED.
                                if (networkAvailable && (status == CacheItem.State.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (((status == CacheItem.State.PLAYING) || (status == CacheItem.State.STREAMING))
                                        && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state, continue moves on and leaves the state as it is.
                            if (playing && isCurrent) {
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
                                    // Skips the current track when the player is neither playing
                                    // nor paused, for example while it is stopped or preparing.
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
                    // With no audio service, only the saved and downloaded marks are reconciled.
                    // No play states change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved track whose file still exists is left alone. Otherwise
                                // the saved mark is removed.
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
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
            // Returned boxed, and onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread, where touching the list is allowed. The rows are redrawn only
         * when the task was not cancelled and at least one cache mark changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Checking isCancelled here means that a task cancelled in onStop after its background
            // work finished still changes nothing on screen.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
