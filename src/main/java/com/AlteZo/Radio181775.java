/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, sending it commands as startService intents and
 * hearing back over local broadcasts. Playlists that need expansion go through
 * Radio181775_PlaylistManager: the activity hands a list over through that class's static current
 * playlist, sends LOAD, EXPAND or SAVE intents, and PlaylistManagerReceiver adopts the result and
 * reconciles it with the service's list. List, shuffle and repeat changes are written both to the
 * activity's playlist and to the service's, and modes are also stored in shared preferences.
 * Context-menu actions cover a track-info dialog fed by background tasks, ringtone setting behind
 * storage and write-settings permission flows, sharing, and cache downloads. Binding and receiver
 * registration happen in onStart and are undone in onStop, while dialog, scroll and status state
 * survive recreation.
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
import android.media.MediaMetadataRetriever;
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
 * Acts as the click listener for its own play, pause and stop buttons and for other control views
 * routed to onClick, and receives row clicks and row context-menu requests from AudioListAdapter.
 */
public class Radio181775 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate replaces it with ThemeResolver.getAppNameResId, and the
     * share paths pass it back to ThemeResolver.getAppName to build the fallback "listening to"
     * text.
     */
    int themeColor = -1;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and re-shown in
     * onCreate, and the audio receiver compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Builds share text as "title (artist, album, year)", including only the parts that are
     * non-empty; for example title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)". A remote item also gets its uri appended after a space. Returns "" for a null item,
     * or for an item with neither title nor uri, so callers can substitute their own fallback.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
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
                // Remote items carry their stream or file address, so the uri is appended for the
                // recipient; the space is added only when there is already text before it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            }
        }

        // Only non-empty text is wrapped in the listening_to format string; the empty result is
        // what lets callers detect "nothing to describe".
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Called when the system write-settings screen opened by requestWriteSettings returns. If
     * writing is now allowed and a request is still pending, the ringtone flow resumes through
     * requestSetSound (which may then ask for storage permission); otherwise the pending request
     * is dropped. Every request code, including this one, is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestSetSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pending ringtone request shared by the permission dialogs, the settings screen and
     * onRequestPermissionsResult. The code is 1, 2 or 3 (ringtone, notification, alarm, the same
     * as the context-menu group) and the type field actually holds the playlist track index; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Request code for the write-settings activity; it must differ from 1 to 3, which are used as
     * runtime-permission request codes for the ringtone kinds.
     */
    final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Records the request as pending, then checks the storage permission. When it is missing, the
     * method asks for it, first through a rationale dialog if the system says one should be shown,
     * and returns; onRequestPermissionsResult finishes the job. With the permission granted it
     * sets the sound right away and clears the pending state.
     */
    private void requestSetSound(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code (1 to 3) is used as the
                                        // permission request code so onRequestPermissionsResult
                                        // can tell which sound type to set.
                                        ActivityCompat.requestPermissions(Radio181775.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The shared click listener is attached to both buttons, so
                                    // the negative button and anything else drop the pending
                                    // request.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // onRequestPermissionsResult continues if permission is granted
            return;
        }


        // Maps the request code to the RingtoneManager type; the second argument is the track
        // index even though the parameter is named type. Unknown codes do nothing, but the pending
        // state is still cleared below.
        switch (requestCode) {
            case 1:
                setRingtoneOfType(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(type, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private int rotation = -1;

    // Load playlist if it hasn't been expired
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file if it is younger than
        // maxAge milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; the latter makes the receiver call expandPlaylist. onCreate passes 0 when a
        // track-info dialog is being restored.
        Intent intent = new Intent("com.AlteZo.Radio181775.PlaylistManager.action.LOAD", null,
                this, Radio181775_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181775_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Flipped on every blinker tick; the next tick shows the time view if it is true and hides it
     * if false.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource track lists must be expanded by the playlist manager instead of built
     * directly. It decides between loading and building in onCreate, and drives the save in onStop
     * and the reload in onRestart; it is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Saves what a recreated activity needs to reopen the track-info dialog and restore the status
     * line. pendingItem is stored only when present, because onCreate treats its presence as "a
     * fetch was in progress".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_INFO_QUEUE_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view so onPrepareDialog can scroll back
        // to it once the recreated dialog is laid out.
        if (showingTrackInfo && trackInfoView != null) {
            View vg = trackInfoView.findViewById(R.id.scrollview);
            if (vg != null) {
                trackInfoScrollY = vg.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * True from the moment the track-info dialog is shown until it is dismissed with OK or
     * cancelled; it is kept across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Field values shown in the track-info dialog. They are filled by showTrackInfo or by the
     * metadata listener and read in onPrepareDialog, where a null or empty value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Bundle keys for the instance state; onSaveInstanceState and onCreate use the same constants,
     * so renaming one only has to happen here.
     */
    private final static String STATE_INFO_QUEUE_ITEM = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running fetch,
     * which cancel paths stop. lastBadHtml is written from the stream task's error callback and
     * read on the UI thread, hence volatile; it holds a stream address whose status page failed,
     * so it is not fetched again.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    /**
     * Completion path for a stream info fetch. Pending state is cleared at once, and the dialog
     * work is posted to the handler so it runs on the main thread even if the callback does not.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus scst) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String detail = "";
                    // ShoutcastStatus.empty() is compared by reference; it is what the caller
                    // passes when the address matches lastBadHtml, and in that case only the item
                    // title and description are shown.
                    if (scst != null && scst != ShoutcastStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty current song title is shown under the item title after a
                        // blank line, for example "Station" + newline + newline + "Artist - Song".
                        if (scst.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + scst.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus is shown as online, zero as offline, followed by
                        // lines for current and unique listeners, peak, maximum and bitrate.
                        detail = getString(scst.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        detail += newline;
                        detail += getString(R.string.metadata_current_listeners, scst.currentListeners, scst.uniqueListeners);
                        detail += newline;
                        detail += getString(R.string.metadata_peak_listeners, scst.peakListeners);
                        detail += newline;
                        detail += getString(R.string.metadata_max_listeners, scst.maxListeners);
                        detail += newline;
                        detail += getString(R.string.metadata_bitrate, scst.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = detail;
                    // Stream info has no artist, album or year, so these are cleared to keep
                    // values from an earlier dialog from showing.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly fetched dialog starts scrolled to the top; only a restored one
                    // uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * refreshItem is the menu item whose action view shows refresh progress; progressWhenReady
     * remembers a request to show progress made before the menu existed; refreshNeeded decides
     * whether the refresh item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;

    /**
     * The activity's own list; it is compared with the service's list through isSameAs to tell
     * whether the service is playing this screen's tracks.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache service state: audioCacheService is set when the cache connection reports in, and
     * cacheTask is a running CacheStatusTask that onStop cancels.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheBinding cacheSession;
    private boolean cacheBound;
    private CacheStatusTask cacheTask;

    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType mediaType = PlayerType.STREAM;

    /**
     * One toast is reused so rapid mode toggles replace its text instead of queueing several
     * messages.
     */
    private Toast toast = null;

    /**
     * Colors applied to the playback controls by applyThemeColors, which overwrites these initial
     * values when the toolbar theme attribute resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true when the connection reports in; bindRequested is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches gating both the context-menu entries and the actions behind them; all are
     * true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Mirrors service state on the screen, but only while the service is playing this activity's
     * playlist; broadcasts for any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                int type = intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or not a PlayerState name, so
                // the service must send one of the constant names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing: take the title from the service, show the pause button, stop any
                    // pause blink and reset the seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused: play button comes back and the time text starts blinking until
                    // another state stops it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list marks the current track
                // and its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated in both branches; only the seek bar's progress depends
                // on the bar being present.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String time = TimeFormatter.format(pos);
                    setTimeText(time);
                } else {
                    int pos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(pos);
                    setTimeText(time);
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is replaced by "" when the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not keep announcing a track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.AlteZo.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered for but takes no branch; only an ERROR broadcast
                // gets here, and it shows the error message when one is supplied.
                String text = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Takes results from the playlist manager and adopts the loaded or expanded list, keeping the
     * service's playlist and the screen in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // played ends up false when there is no service, or when the service has a list
                // that is not this one; a service with no list at all leaves it true.
                boolean played = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    played = false;
                }
                // A loaded list always gets repeat OFF and the stored or current shuffle mode
                // before anything uses it.
                Playlist.RepeatMode repeat = getRepeatModeOff();
                Playlist.ShuffleMode shuffle = playMode();
                Playlist loaded = Radio181775_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service is given the new list first so its current index and state are
                    // carried over, then the rows are redrawn and the list is saved again.
                    swapServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was on this list, or had none, it is handed the loaded list
                    // directly.
                    if (played) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restores the pause blink when the service is already paused on this list.
                    if (audioService != null && isPlayingCurrent()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was young enough, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving here because expansion was
                // requested with SAVE_AFTER_EXPANDING; the refresh progress is then collapsed.
                boolean played = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    played = false;
                }
                Playlist.RepeatMode repeat = getRepeatModeOff();
                Playlist.ShuffleMode shuffle = playMode();
                Playlist loaded = Radio181775_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    swapServicePlaylist(playlist);
                    refreshList();
                    if (played) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.AlteZo.Radio181775.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field; it names a PlaylistStatus constant, and
                // valueOf throws on any other name. Only ERROR_EXPANDING needs handling, by
                // collapsing the refresh progress.
                String statusText = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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
     * Used on M and later when the app cannot yet write system settings. The request is recorded
     * as pending, and OK opens the system screen for this package; the result comes back to
     * onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS, which resumes the flow.
     */
    private void requestWriteSettings(final int requestCode, final int type) {

        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    // requestSetSound will be called again if permission is granted
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        showConfirmDialog(title, clickListener, cancelListener);
    }

    /**
     * The same click listener is attached to OK and Cancel, so each caller's listener tells them
     * apart by the which argument; the cancel listener covers back press and touches outside the
     * dialog.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Takes the AudioCacheService out of the binder's service reference, marks the cache as bound,
     * and has the service set its current file and merge in this activity's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cachedService = (AudioCacheService) binder.serviceReference.get();
            audioCacheService = cachedService;
            cacheBound = true;
            cachedService.setCurrentFile("audio_cache.dat");
            cachedService.loadAndMerge("Radio181775_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Make playlist in service equal to playlist in this activity
    private void swapServicePlaylist(Playlist inputNewList) {
        // Does nothing without a service or a list.
        if (audioService == null || inputNewList == null) {
            return;
        }
        Playlist newList = inputNewList;
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            // When the service's list differs from this activity's, the new list is only handed
            // over if it holds the same items; otherwise the service keeps its own list and
            // nothing changes.
            Playlist.init();
            boolean sameList = oldList.isEqualTo((Object) playlist);
            if (!sameList) {
                boolean sameItems = oldList.isSameAs(newList);
                if (!sameItems) {
                    return;
                }
                // The service's index is trusted only if it points at the item the service is
                // actually playing. If not, the current item is searched in the new list by item
                // and then by uri, for example a current item with uri "x" at position 3 of the
                // new list gives index 3.
                int oldListIndex = oldList.getCurrentIndex();
                // Try to stay at current item when switching to new playlist
                if (oldListIndex == -1 || !AudioItem.areSame(oldList.getItem(oldListIndex), audioService.getCurrentItem())) {
                    // Find the current item in the new list
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        oldListIndex = newList.indexOf(item);
                        if (oldListIndex == -1) {
                            oldListIndex = newList.indexOfUri(item.uri);
                        }
                    } else {
                        oldListIndex = -1;
                    }
                }
                // An index not found in the new list leaves the new list's own current index
                // unchanged.
                if (newList.isValidIndex(oldListIndex)) {
                    newList.setCurrentIndex(oldListIndex);
                }
            }
            // The player state is copied so the rows of the new list show playing or paused
            // correctly.
            newList.playerState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.playerType = 3;
    }

    private AudioService audioService;

    /**
     * Created on the main thread when the activity is constructed, so runnables posted from task
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the time view and flips blinkVisible; since the flag starts false,
     * the first tick hides the text and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and makes the time visible again; when the time view has not been looked up
     * yet, the blinker is left alone.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes time and buttons only when the service is playing this activity's list. While
     * playing, it schedules progressUpdater after 1000 ms, and that runnable keeps rescheduling
     * itself.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingCurrent()) {
            return;
        }
        String time;
        if (audioService.isActive()) {
            // trackTitleView is cleared in onStop and in playTrack, so a null view means the title
            // must be taken from the service again.
            if (trackTitleView == null) {
                // Get playing track if screen rotated
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            // A position of -1 means unknown and is shown as "0:00".
            if (progress != -1) {
                time = TimeFormatter.format(progress);
            } else {
                time = "0:00";
            }
            setTimeText(time);
            boolean updateProgress = audioService.isPlaying();
            if (updateProgress && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            time = "0:00";
            setTimeText(time);
        }
        boolean playing = audioService.isPlaying();
        updatePlayButtons(playing);
    }

    private TextView timeCurrentView;

    /**
     * Looks the time view up on first use, so it also works before the controls are known and
     * after they change.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Updates seek bar and time once a second while the service reports playing; when playback
     * stops it simply does not reschedule. It posts to the seek bar when one exists and otherwise
     * to the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String time;
                    if (progress != -1) {
                        time = TimeFormatter.format(progress);
                        seekBar.setProgress(progress);
                        setTimeText(time);
                    } else {
                        time = "0:00";
                        seekBar.setProgress(progress);
                        setTimeText(time);
                    }
                    boolean updateProgress = audioService.isPlaying();
                    if (updateProgress) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    String time;
                    if (progress != -1) {
                        time = TimeFormatter.format(progress);
                        setTimeText(time);
                    } else {
                        time = "0:00";
                        setTimeText(time);
                    }
                    boolean updateProgress = audioService.isPlaying();
                    if (updateProgress) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The list is published through the manager's static setCurrentPlaylist before the SAVE intent
     * starts, so the service saves this list to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.AlteZo.Radio181775.PlaylistManager.action.SAVE", null, this, Radio181775_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181775_playlist.json");
        Radio181775_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, updates the display, restarts the blink if paused, reconciles the two playlists
     * and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Start blinker immediately if service playback is paused
            if (audioService != null && isPlayingCurrent()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                // Verify playlist the user has now is same as playlist being used by service
                Playlist loadedList = audioService.getPlaylist();
                // Autoplay never interrupts the service, as in refreshList: it starts a track only
                // when the service is stopped, or paused on a different list.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(loadedList);
                // When the service already has a non-empty list with the same items, the activity
                // adopts the service's instance so index and state come from the service; with no
                // list or an empty list, the service is given this activity's list.
                if (loadedList != null && loadedList.size() != 0) {
                    if (playlist.isSameAs(loadedList)) {
                        playlist = loadedList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Copy loaded playlist items to shown playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start playing automatically if requested
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over autoplay-on-start.
                    // Both requests are cleared whether or not they played, so later reconnects do
                    // not start playback again.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is reset; the service reference is kept.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the track, hands the list to the service and starts its play action with the index.
     * The item is fetched from the adapter, so nothing plays without an adapter item or a service.
     * If not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view makes the next display update take the title from the service
            // again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }

        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * autoPlayOnStart is true for a first launch that did not come from the notification;
     * autoPlayTrack is the index from the launching intent, -1 meaning none.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before the buttons are looked up, the
        // RecyclerView exists before any refreshList, and saved state is read before choosing how
        // to get the playlist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181775_activity_title);
        // The stub is replaced by the radio controls layout; setInflatedId with NO_ID keeps the
        // inflated layout's own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        boolean wasShowingTrackInfo = false;
        // A saved pendingItem means an info fetch was in progress, so the dialog counts as showing
        // and the playlist loader gets a max age of 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_INFO_QUEUE_ITEM);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is only for a fresh launch, not for recreation or a return from the
        // notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Only setup a playlist in the activity when playlist manager's idle
        boolean idle = !Radio181775_PlaylistManager.isLoadingOrExpanding(this);
        if (idle) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181775_track_types,
                    R.array.Radio181775_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // A cached list is accepted if younger than 86400000 milliseconds (24 hours); when
                // a track-info dialog is being restored, 0 is passed instead.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Initialize the playlist right away because it doesn't need to be loaded or expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio181775/radio_playlist_40";
                expander = expander.withResources(this, R.array.Radio181775_track_files,
                        R.array.Radio181775_track_titles, R.array.Radio181775_track_descriptions,
                        R.array.Radio181775_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = playMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation playlistExpandable and refreshNeeded come from the saved state; only a
            // fresh launch works them out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio181775_track_types,
                        R.array.Radio181775_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows refresh progress now, or once the menu exists.
            if (Radio181775_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The display rotation is recorded when the activity is created.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // -1 means no swatch color, in which case the control background is left unchanged; the
        // text color is applied either way.
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private int toolbarColor;

    /**
     * Returns the label for one of the three RingtoneManager types and throws for any other value;
     * callers pass only those constants.
     */
    private String ringtoneTypeLabel(int type) {
        int id;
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
        return this.getString(id);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play is only sent once the service is bound; it gets this list and the current
            // index, or 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this list, the step goes through the service;
                // otherwise only the local current index moves and the rows are redrawn; with no
                // list a toast is shown.
                if (isPlayingCurrent()) {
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
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL; setPlayMode stores the
                // choice and shows the toast.
                if (playMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or
                // mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items use the playlist index as item id and the action as group id; group 6
        // opens track info and the rest go through the switch. True is returned for any index
        // other than -1 that reaches a case or the info branch, even when a feature flag blocks
        // the action.
        int playlistItemIndex = item.getItemId();
        if (playlistItemIndex != -1) {
            if (item.getGroupId() != 6) {
                Intent intent;

                AudioItem track;
                switch (item.getGroupId()) {
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. With
                    // write-settings permission the request goes straight to the storage check;
                    // without it the user is first sent to the settings screen. The group number
                    // is also the request code.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(1, playlistItemIndex);
                            } else {
                                requestWriteSettings(1, playlistItemIndex);
                            }
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(2, playlistItemIndex);
                            } else {
                                requestWriteSettings(2, playlistItemIndex);
                            }
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSetSound(3, playlistItemIndex);
                            } else {
                                requestWriteSettings(3, playlistItemIndex);
                            }
                        }
                        break;
                    // Shares the chosen track's description as plain text, falling back to the app
                    // name when describeTrack gives nothing.
                    case 4:
                        if (shareAllowed) {
                            int error = 0;
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem paritem = playlist.getItem(playlistItemIndex);
                                if (paritem != null) {
                                    String body = describeTrack(paritem);
                                    if (body.length() == 0) {
                                        body = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                            body);
                                } else {
                                    error = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                error = R.string.error_no_playlist;
                            }
                            if (error != 0) {
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Downloads a non-live, downloadable track and plays it afterwards. The play
                    // intent names the index, player type, playlist id, manager prefix and title,
                    // and carries a PendingIntent to reload the playlist. Each PendingIntent gets
                    // a fresh IdGenerator request code so distinct requests are not merged.
                    case 11:
                        if (playlist != null) {
                            track = playlist.getItem(playlistItemIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlistItemIndex);
                                playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio181775_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio181775_PlaylistManager.createLoadIntent(this,
                                        "Radio181775_playlist.json");
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // Goes through the bound cache service when there is one;
                                    // otherwise the same request is sent as a DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                        intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download without autoplay, under the same downloadable and not-live
                    // conditions.
                    case 12:
                        if (playlist != null) {
                            track = playlist.getItem(playlistItemIndex);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri);
                                } else {
                                    intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    case 13:
                        // Cancel Download
                        if (playlist != null && audioCacheService != null) {
                            track = playlist.getItem(playlistItemIndex);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    // Both groups play the chosen track.
                    case 14:
                    case 15:
                        playTrack(playlistItemIndex);
                        eventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only when the service is on this list and the chosen
                        // row is its current track.
                        if (audioService != null && playlist != null) {
                            boolean shouldPause = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(playlistItemIndex);
                            if (shouldPause) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean shouldStop = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(playlistItemIndex);
                            if (shouldStop) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18:
                        // Rewinds the service only for the current track of the service's list; in
                        // every case the cached progress for the track's uri is set to 0 when a
                        // cache service exists, and rows are redrawn if anything changed.
                        if (audioService != null && playlist != null) {
                            boolean needUpdate = false;
                            boolean shouldSeek = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(playlistItemIndex);
                            if (shouldSeek) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.rewind();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(playlistItemIndex), 0);
                                }
                                needUpdate = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(playlistItemIndex), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Deletes the cached file through the bound service, or with a DELETE
                        // intent otherwise.
                        if (playlist != null) {
                            track = playlist.getItem(playlistItemIndex);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCacheFile(track.uri);
                                } else {
                                    intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // starts the actual fetch.
                AudioItem track = playlist.getItem(playlistItemIndex);
                if (track != null) {
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Create a Dialog */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; each completion
        // path removes the progress dialog so it is built afresh next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and clears its item; with no task running the dialog
                // stays.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the track-info fields and the fetch are set up each time.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section has a heading, a divider line and a text view; all three are shown
                // when the value is non-empty and removed with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tview;
                    View hview;
                    View lview;

                    tview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tview != null) {
                        String t;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t = trackInfoTitle;
                        } else {
                            t = getString(R.string.track_has_no_title);
                        }
                        tview.setText(t);
                    }

                    hview = trackInfoView.findViewById(R.id.artist_heading);
                    lview = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hview != null) {
                            hview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hview != null) {
                            hview.setVisibility(View.GONE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    hview = trackInfoView.findViewById(R.id.album_heading);
                    lview = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hview != null) {
                            hview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hview != null) {
                            hview.setVisibility(View.GONE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    hview = trackInfoView.findViewById(R.id.year_heading);
                    lview = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hview != null) {
                            hview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hview != null) {
                            hview.setVisibility(View.GONE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    hview = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lview = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hview != null) {
                            hview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hview != null) {
                            hview.setVisibility(View.GONE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }

                    hview = trackInfoView.findViewById(R.id.description_heading);
                    lview = trackInfoView.findViewById(R.id.description_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hview != null) {
                            hview.setVisibility(View.VISIBLE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoDescription);
                            tview.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // height is known; the restore only happens when there is a
                            // description.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hview != null) {
                            hview.setVisibility(View.GONE);
                        }
                        if (lview != null) {
                            lview.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch: live streams get their status page unless it failed before,
                // assets are read through a file descriptor, and any other item is read over HTTP.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // Only fetch the stream page when it differs from the last bad one
                        if (hasChangedHtml(item.uri)) {
                            // onError records the failing address only for codes -3 and -1, and on
                            // error the progress dialog is not dismissed here.
                            StreamInfoTask.LoadCallback viewer = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastStatus scst) {
                                    showTrackInfo(item, scst);
                                }
                                @Override
                                public void onError(String html, int code) {
                                    // Only -3 and -1 keep the URL, so it is not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            this.pendingItem = item;

                            // Actually fetch the shoutcast page now
                            StreamInfoTask task = new StreamInfoTask(viewer);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // A known bad address shows title and description without another
                            // network request.
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        TrackInfoListener message = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo mediaMetadata) {
                                // The progress dialog is removed before the result dialog opens.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                String title = item.title;
                                String artist = "";
                                String album = "";
                                String year = "";
                                String description = item.description;
                                if (mediaMetadata != null) {
                                    // A file's own tags take priority. A missing title falls back
                                    // to the item title.
                                    title = mediaMetadata.title;
                                    artist = mediaMetadata.artist;
                                    album = mediaMetadata.album;
                                    year = mediaMetadata.year;
                                }
                                // Null metadata fields fall back to the item title or to "", so
                                // onPrepareDialog only sees hidden or filled sections; for example
                                // a file with artist tags but no title shows the item title with
                                // that artist.
                                if (title == null) {
                                    title = item.title;
                                }
                                if (artist == null) {
                                    artist = "";
                                }
                                if (album == null) {
                                    album = "";
                                }
                                if (year == null) {
                                    year = "";
                                }
                                if (description == null) {
                                    description = "";
                                }

                                pendingItem = null;
                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        this.pendingItem = item;
                        AssetFileDescriptor afd = null;

                        // Actually fetch asset metadata now
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(message);
                            pendingTask = task;

                            try {
                                String assetName = item.uri;
                                // The asset path is the playlist folder joined with the uri, for
                                // example folder "radio" and uri "a.mp3" give "radio/a.mp3".
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, for example a compressed asset.
                                afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                // On failure the pending state is cleared and the dismissal and
                                // toast are posted to the main thread.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio181775.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is treated as an HTTP resource and its tags are read
                            // from the uri.
                            HttpTrackInfoTask task = new HttpTrackInfoTask(message);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Showing the progress dialog without an item, as after some restorations,
                    // only dismisses it with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio181775.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With the menu ready, the refresh item's action view is expanded at once; otherwise the
     * request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request so a later menu creation does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with an icon or removed entirely; the refresh
        // item is kept only when refreshNeeded, and a deferred progress request is replayed once
        // it exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Preference keys in the PREFS_NAME file; the values are the enum constant names.
     */
    static final String PREFKEY_SHUFFLE = "PLAYLIST_MODE";
    static final String PREFKEY_REPEAT = "REPEAT_MODE";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so super also receives them; repeat items count as
        // handled only when a list exists.
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Save scroll position before expanding the playlist
                saveScroll();
                // The list position was saved first so the rebuilt list can scroll back to it
                // through refreshList.
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // With an active service the body is the now-playing text plus the uri of a remote
                // item; otherwise the current list item is described; when still empty the app
                // name is used.
                String body = "";
                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, track);
                    }
                    AudioItem paritem = audioService.getCurrentItem();
                    if (paritem != null && paritem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += paritem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem paritem = playlist.getCurrentItem();
                    String paritemText = describeTrack(paritem);
                    body = paritemText;
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the matching sound for the pending track index only when storage
        // permission was granted; a denial does nothing, and the pending request is cleared either
        // way.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * True only when a service is bound, this activity has a list, and both lists hold the same
     * items.
     */
    private boolean isPlayingCurrent() {
        boolean isCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }

    private void expandPlaylist() {

        // Seeds the manager with a list built by an expander that has no resource arrays set, then
        // sends EXPAND with the resource ids and the file name, asking for a save afterwards. The
        // result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
        Intent intent = new Intent("com.AlteZo.Radio181775.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181775_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181775/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = playMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio181775_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181775_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181775_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181775_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181775_track_types);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181775_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The stored preference wins; without one the list's mode is used, then the service's, then
     * SEQUENTIAL. A stored value that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode playMode() {
        SharedPreferences prefs = preferences();
        String name = prefs != null ? prefs.getString(PREFKEY_SHUFFLE, null) : null;
        Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Lists adopted from the manager always start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Updates both the activity's and the service's list and stores the mode. commit writes
     * synchronously, so the next playMode call sees the new value.
     */
    private void setPlayMode(Playlist.ShuffleMode mode, String showText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save play mode using Playlist.ShuffleMode enum
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) {
            showToast(showText);
        }
    }

    /**
     * Sets the mode on the service and on this list and stores it under PREFKEY_REPEAT; a null or
     * empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode using Playlist.RepeatMode enum
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (showText != null && showText.length() > 0) {
            showToast(showText);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Public so other classes can open the same preferences file.
     */
    static final public String PREFS_NAME = "com.AlteZo.AudioActivity";

    /**
     * The public name lets other classes open the same preferences file.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is, in this activity's private preferences,
     * together with the player state and the current index of the list.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFKEY_LISTINDEX, pos);
                    if (playlist != null) {
                        editor.putString(PREFKEY_PLAYERSTATE, playlist.playerState.name());
                        editor.putInt(PREFKEY_CURRENTTRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to the top if none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(PREFKEY_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    static final String PREFKEY_LISTINDEX = "listIndex";
    static final String PREFKEY_PLAYERSTATE = "playerState";
    static final String PREFKEY_CURRENTTRACK = "currentTrack";

    /**
     * Creates the adapter the first time and swaps the list into it afterwards, then restores the
     * scroll. Autoplay follows the same rule as the service connection: only when the service is
     * stopped, or paused on another list; for example a service paused on this list is never
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio181775);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a changed preference takes effect.
        mediaType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is pending or done, so a second onStart does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only once and removed again in onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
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
            IntentFilter ringtoneFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.AlteZo.Radio181775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.AlteZo.Radio181775.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings time and buttons up to date at once if the service is already bound.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed here: status EXPANDED expands again and SAVED
        // reloads with the 24-hour limit.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181775_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Records the list position whenever the screen leaves the foreground.
        saveScroll();
        retainingConfig = false;
    }

    /** Called when user exits current screen */
    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable && !Radio181775_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is unbound too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            // unbindService is called whether the connection has arrived or only been requested,
            // and both flags are reset so onStart binds again.
            unbindService(serviceConnection);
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
        // The view references are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info fetch so its callback does not reach a destroyed activity, and
        // drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void applyThemeColors(int textColor) {
        // -1 means derive the color from the toolbar theme; if that attribute is missing,
        // primaryColor keeps its previous value.
        if (textColor == -1) {
            // Get color from music_controls theme to preserve contrast
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        // The secondary color defaults to the primary one and is replaced by the theme's value
        // when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M no runtime write-settings permission exists, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(Radio181775.this);
    }

    /**
     * A missing telephony service counts as available; only a reported phone type of NONE disables
     * the ringtone option.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks the file at the
     * path the service resolves.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks storage, the list and the index, then hands the item, its folder and the sound type
     * to SetRingtoneService. Each refusal shows a toast that names the sound kind or the missing
     * item.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {

        if (!isStorageMounted()) {
            String last = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, last, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams cannot be saved as a sound, so they are refused.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on any device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    String key;

                    key = "com.AlteZo.SetRingtoneService.AUDIO_ITEM";
                    intent.putExtra(key, item);
                    key = "com.AlteZo.SetRingtoneService.AUDIO_FOLDER";
                    intent.putExtra(key, playlist.folder);
                    key = "com.AlteZo.SetRingtoneService.RINGTONE_TYPE";
                    intent.putExtra(key, ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text so it survives recreation, and looks the view up again when the reference
     * was cleared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing this activity's list; in every other case play is
        // shown, so two lists never share one pause button.
        boolean isCurrent = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private final static String eventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181775_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.AndromoHelper parentHelper = new AndromoActivity.AndromoHelper();
    private static boolean firstLaunch = true;

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id is the row index and the group id the action, matching the cases in
        // onContextItemSelected; invalid indexes get no menu items.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneOfType.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Syncs the cache state of each playlist item with the files on disk and the player state
    final class CacheStatusTask extends AsyncTask {
        /**
         * The task reads all of its state through this reference.
         */
        Radio181775 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed. With a bound audio service it also marks
            // playing state; without one it only compares saved flags with the files on disk.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // storageAvailable decides whether a cached file can count as present, and
                // networkAvailable whether queued items may start downloading.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's, AudioItem.empty() is used as the
                    // current item so no track matches.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved entry whose file is gone, or whose storage is unusable,
                                // is marked unsaved.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A downloaded but unsaved entry becomes saved if its file
                                    // exists, and is otherwise reset to NONE.
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // Queued items start downloading once the network allows, but only
                                // downloadable, non-live tracks.
                                if (networkAvailable && status == CacheItem.State.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is set to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; when the service is neither playing nor paused the entry is
                            // left unchanged.
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.State playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.State.STREAMING;
                                    } else {
                                        playState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.State.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved flags are reconciled with the files
                    // on disk.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Saved entries whose file still exists need no change and are
                                // skipped.
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    // Unsaved entries matter only when downloaded; every other
                                    // state is skipped.
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.path)) {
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
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when the task finished without being cancelled and changed at
            // least one entry.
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
