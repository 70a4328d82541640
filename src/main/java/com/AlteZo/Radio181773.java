/*
 * Shows a list of radio tracks and drives a separately running AudioService from it. onCreate
 * either builds the playlist from resource arrays or asks Radio181773_PlaylistManager to load or
 * expand it; the manager answers by local broadcast, and PlaylistManagerReceiver installs the
 * result, syncs it with the service and refreshes the list. onStart binds the service and
 * registers the receivers and onStop undoes both, so playback feedback only arrives in between.
 * Commands reach the service as startService intents, and state returns through
 * audioServiceConnection and AudioServiceReceiver. Context actions cover a two-stage track info
 * dialog, ringtone setting behind permission prompts, sharing and cache downloads.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio181773 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;

    /**
     * Helper class that determines if this activity is reachable
     * via the back button of the parent activity.
     */
    private static AndromoHelper parentChecker = new AndromoHelper();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so both callbacks rely on onCreate having assigned it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Status bar colour taken from onToolbarSwatchReady and also painted behind the music
     * controls; it is only assigned when the swatch supplies something other than -1.
     */
    private int toolbarColor;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and
     * clears the reference so a later start does not touch the old task.
     */
    private Radio181773.CachePrefetchTask prefetchTask;
    /**
     * Created in onCreate; restoreListPosition scrolls it to the saved index and saveListPosition
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the AudioListAdapter built by refreshPlaylistView. playTrack, the prev and next
     * buttons and the broadcast receiver call getAdapter on it without a null check, so they rely
     * on onCreate having assigned it.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the live view in
     * onSaveInstanceState, restored in onCreate, reset to 0 whenever new info is shown and applied
     * by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    /**
     * Asks for the first track to be played once the playlist and the service are both available.
     * It is true only for a fresh launch that did not come from a notification, and is cleared at
     * the first point where both exist, whether or not a track was started.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist is managed by Radio181773_PlaylistManager, which loads, expands and
     * saves Radio181773_playlist.json, rather than built once from resources. onCreate recomputes
     * it except when the manager is busy and the activity is being recreated, in which case the
     * saved value stands.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes precedence over
     * autoPlayOnStart and is reset to -1 once consumed, even when the service was busy and nothing
     * was played.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Resolved once in onCreate through ThemeResolver.getAppNameResId and passed to
     * ThemeResolver.getAppName for the fallback share text.
     */
    int themeIndex = -1;
    private Playlist playlist;
    /**
     * Stream URL whose status lookup last failed with code -3 or -1; isNewHtml compares against it
     * to skip another lookup for that URL. Being volatile, a write made on another thread is
     * visible to the UI thread that reads it.
     */
    volatile String lastFailedHtml;
    /**
     * The lookup currently filling the track info dialog, or null. The progress dialog's cancel
     * listener and onDestroy cancel it, and each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * The six trackInfo strings are what dialog 2 shows; a null or empty value hides that section,
     * and all of them survive recreation through instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. onSaveInstanceState stores
     * it as a Parcelable so onCreate can tell a lookup was in progress, and it is cleared when the
     * lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Control views are looked up lazily and cached; trackTitleView and seekBar are dropped in
     * onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick; the tick shows currentTimeView when the value is true and hides
     * it when false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept so it can be restored after recreation and compared
     * with the no_track string when playback stops.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * Filled in by cacheServiceConnection. While it is null, the download, download-only and
     * delete actions fall back to startService intents, while cancelling a download and resetting
     * stored progress are skipped.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheBinding pendingBinding;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in onCreate
     * and carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu
     * starts the animation once the item is there. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * The refresh menu item, or null while the menu is not built yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is the current presentation of track info; its OK button and cancel
     * clear it, and it decides whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track position carried
     * across the settings and storage permission prompts; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected, so turning one off hides the entry and ignores a stray selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar; when false it is removed from the options
     * menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Colour applied to the controls by applyThemeColor; the initial value only lasts until that
     * method first runs.
     */
    private int accentColor = -536870913;
    /**
     * Derived from accentColor through the toolbar theme's secondary colour, or equal to
     * accentColor when no toolbar theme attribute resolves.
     */
    private int toolbarAccentColor = -536870913;
    /**
     * Created with the activity, so its posts run on the UI thread; the track info paths use it to
     * remove and show dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Links the activity to AudioService and reconciles the two playlists as soon as the binder
     * arrives, then performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service it refers to may come back
            // null, which every later check on audioService tolerates.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so it only changes the UI if our
            // playlist is already the one the service holds.
            updatePlaybackUi();

            if ((audioService != null) && (isPlaylistActive())) {
                // Stop blinking when paused
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Autoplay never interrupts the service, as in refreshPlaylistView: it starts
                    // a track only when the service is stopped, or paused on a different playlist.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));

                    // Three outcomes: the service already holds an equivalent non-empty playlist,
                    // so its instance is adopted and shared with the adapter; it holds none or an
                    // empty one, so ours is handed over; or it plays a different playlist, which
                    // is left alone.
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the service's playlist instance
                            playlist = servicePlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Playlist is empty
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Both flags are reset even when canAutoPlay is false, so autoplay is
                    // attempted once and a busy service is never interrupted later by the same
                    // request.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it selects audio_cache.dat as the working file
     * and merges in Radio181773_cache.dat, and on disconnect it forgets the service and the
     * pending binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio181773_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingBinding = null;
        }
    };

    /**
     * Each tick alternates currentTimeView between visible and invisible, e.g. visible, hidden,
     * visible; nothing happens until the view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE :
                        View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the time text and seek bar once per second while the service reports playing. Once
     * playback stops, the next tick updates a final time and then stops rescheduling itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 means the service has no position yet, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated and the next tick is posted on
                    // currentTimeView instead.
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Artist, Album, Year)" from whichever parts are non-empty. For example, title
     * "Song", album "B" and year "1999" give "Song (B, 1999)". A title alone gets no brackets, and
     * without a title the URL is used by itself. A non-empty result passes through
     * R.string.listening_to; an empty one stays empty, so the caller's fallback applies.
     */
    private String buildNowPlayingLabel(AudioItem audioItem) {
        String trackText = "";

        // Get play text
        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Brackets appear only when at least one of artist, album or year is present, and
                // the parts join with a comma and a space, e.g. artist A with year 2001 gives Song
                // (A, 2001).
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
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            // If artist and album are missing, only the year is added
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                trackText = title;

                // Remote items get their URI appended after a space, e.g. Song (A) followed by the
                // stream URI.
                if (audioItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += audioItem.uri;
                }
            } else {
                String audioItemUrl = audioItem.uri;

                if ((audioItemUrl != null) && (audioItemUrl.length() > 0)) {
                    trackText = audioItem.uri;
                }
            }
        }

        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Second gate of the ringtone flow, after write-settings access: checks storage write
     * permission and, when it is granted, starts the matching startSetRingtone at once. Otherwise
     * the request and track are parked in the pending fields and finished by
     * onRequestPermissionsResult.
     */
    private void saveMediaWithPermission(int requestCode, int trackIndex) {
        int permission;

        // Stored before the check because the rationale dialog and onRequestPermissionsResult both
        // read these values later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check if we have write permission
        permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the user is asked first; OK sends the system request with
            // the same code, while Cancel or dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio181773.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Request codes map one to one onto the RingtoneManager types; any other code does
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio181773_playlist.json, passing maxAgeMillisecs
     * as the age limit; onCreate passes 0 while track info is involved. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intentService = new Intent("com.AlteZo.Radio181773.PlaylistManager.action.LOAD", null,
                this, Radio181773_PlaylistManager.class);

        // Filename is required
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181773_playlist.json");

        // Set minimum time requirement
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intentService);
    }

    /**
     * Final step of a stream status lookup: clears the task state at once, then on the UI thread
     * swaps progress dialog 3 for info dialog 2 filled from the item and the stream status.
     */
    private void showTrackInfo(AudioItem trackInfoResult, ShoutcastStatus shoutcastStatus) {
        final AudioItem pendingTrackInfo = trackInfoResult;
        final ShoutcastStatus status = shoutcastStatus;

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null and the empty status both mean there are no stream details. When a
                    // song title is present, it goes under the title after one blank line, e.g.
                    // "Station" + lineEnd + lineEnd + "Song".
                    if ((status != null) && (status != ShoutcastStatus.empty())) {
                        String lineEnd = System.getProperty("line.separator");

                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingTrackInfo.title + lineEnd +
                                    lineEnd + status.getSongTitle();
                        } else {
                            trackInfoTitle = pendingTrackInfo.title;
                        }

                        // Five lines: online or offline by streamStatus, current and unique
                        // listeners, peak, maximum and bitrate, separated by the platform line
                        // separator.
                        trackInfoShoutcast =
                                getString(status.streamStatus != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineEnd +
                                        getString(R.string.metadata_current_listeners,
                                                status.currentListeners,
                                                status.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) +
                                        lineEnd +
                                getString(R.string.metadata_max_listeners, status.maxListeners) +
                                        lineEnd +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackInfoTitle = pendingTrackInfo.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups yield no tags, so the artist, album and year sections are
                    // hidden by leaving them empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingTrackInfo.description;

                    // A new result always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(pendingTrackInfo.uri);
                }
            });
        }
    }

    /**
     * Set the playlist mode.
     *
     * @param shuffleMode The shuffle mode to set.
     * @param statusMessage The toast message to display after setting the mode. Set to null
     * to display no message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Both the activity's and the service's playlist are updated because they may be separate
        // instances; the mode is also stored under PLAYLIST_MODE, which getPlaylistMode reads
        // before anything else.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display a message on-screen
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service first, then the local playlist, then
     * REPEAT_MODE in preferences and an optional toast. PlaylistManagerReceiver sets loaded and
     * expanded playlists back to OFF, so a new list starts without repeat.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display a message on-screen
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissal by back or an outside touch goes to the cancel listener instead, so callers clear
     * their state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        dialogBuilder.setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing our own
     * playlist. For example, playing true while the service holds another playlist still leaves
     * play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playWasHidden = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playWasHidden) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playWasHidden) {
                // Only active when something is playing from the current list
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether a stream URL is worth a status lookup: false for null or for the URL that last
     * failed, true for anything else.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;

        if (html != null) {
            newHtml = true;

            // HTML that already failed is not new
            if (html.equals(lastFailedHtml)) {
                newHtml = false;
            }
        }

        return newHtml;
    }

    /**
     * First gate of the ringtone flow where write-settings access is missing: after confirmation
     * it opens the system screen for this package with request code 50, and onActivityResult
     * continues if access was granted. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.AlteZo"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Manages a Toast message that can be updated without causing all pending messages
     * to display, one after another, when the user touches something quickly.
     *
     * @param text The new message to display.
     */
    private void showToast(String text) {
        if (text != null) {
            final int length = text.length();

            if (length > 0) {
                int duration = Toast.LENGTH_SHORT;

                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", duration);
                }

                if (statusToast != null) {
                    statusToast.setText(text);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Chooses the accent colour, tints play, pause and stop and colours the title and time texts.
     * A swatch colour of -1 means none was supplied, so the toolbar theme's text colour is used;
     * if that theme attribute is missing too, accentColor keeps its previous value.
     */
    private void applyThemeColor(int swatchTextColor) {
        // Set accent color
        int textColor = swatchTextColor;

        if (textColor == -1) {
            int toolbarThemeAttrId = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarThemeAttrId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarThemeAttrId));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // Defaults to the accent itself, replaced below only when the toolbar theme attribute
        // resolves.
        toolbarAccentColor = accentColor;

        // Get the toolbar theme attribute
        int toolbarThemeAttrId = ThemeUtils.getResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarThemeAttrId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarThemeAttrId), accentColor);
        }

        // Button color
        ImageView imageButton = (ImageView) findViewById(R.id.play);

        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);

        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Text color
        TextView imageButtonText = (TextView) findViewById(R.id.track_title);
        if (imageButtonText != null) {
            imageButtonText.setTextColor(accentColor);
        }

        imageButtonText = (TextView) findViewById(R.id.time_current);

        if (imageButtonText != null) {
            imageButtonText.setTextColor(accentColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);

        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a service to set the selected item as the ringtone, notification, or alarm sound.
     *
     * @param position The position of the item in the playlist.
     * @param type The type of sound to set based on RingtoneManager.TYPE_RINGTONE,
     *             TYPE_NOTIFICATION, or TYPE_ALARM.
     */
    private void startSetRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and for ringtones a phone radio; the first failure shows its own toast and nothing is
        // started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Devices reporting PHONE_TYPE_NONE cannot take a ringtone; notification
                        // and alarm sounds skip this check.
                        if ((type == RingtoneManager.TYPE_RINGTONE) && (!hasTelephonyService())) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service in the background so we can return immediately
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets a TextView to the specified formatted time.
     *
     * @param formattedTime The time to display.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Selects the position in the playlist, then, if the adapter has an item there and the service
     * exists, hands the playlist to the service and sends its play action with TRACK_INDEX. With
     * no bound service the same intent is used to bind, and onServiceConnected refreshes the UI;
     * otherwise it is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist index changes even when the adapter lookup below finds no item and
            // nothing is played.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = audioListAdapter != null ?
                (AudioItem) audioListAdapter.getItem(position) :
                null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Make sure audio service is playing the current file
                final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                // Update track index
                playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clear toolbar text view reference; have new items read the
                // track title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Remembers the text in statusText before showing it, so the title survives recreation even
     * when the view cannot be found.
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

    /**
     * Localised name of a RingtoneManager type for use inside error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. The
     * descriptor is published with setCurrentPlaylist before the EXPAND intent goes out, and the
     * manager is asked to save the result to the same JSON file. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intentService = new Intent("com.AlteZo.Radio181773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181773_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Radio181773/radio_playlist_12";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        // Repeat always starts OFF here, while shuffle follows getPlaylistMode.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio181773_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intentService.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181773_track_files);
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181773_track_titles);
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181773_track_descriptions);
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181773_track_types);

        // FILENAME is required
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181773_playlist.json");

        // Save to the default filename after expanding
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intentService);

        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use, otherwise points it at the current playlist, then restores
     * the saved scroll position and tries autoplay. Autoplay starts a track only if the service is
     * stopped, or paused on a different playlist. When the service is not connected yet the
     * autoplay flags stay as they are for onServiceConnected to consume.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Create list adapter
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio181773);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListPosition();

        // Auto play
        if ((playlist != null) && (audioService != null)) {
            boolean autoPlay = false;
            int autoPlayIndex = -1;

            if (autoPlayTrackIndex >= 0) {
                autoPlay = true;
                autoPlayIndex = autoPlayTrackIndex;
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                autoPlay = true;
                autoPlayIndex = 0;
            }

            if (autoPlay) {
                boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused()) {
                    // Only start the track if the service plays another playlist
                    if (!servicePlaylistMatches) {
                        playTrack(autoPlayIndex);
                    }
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: the stored PLAYLIST_MODE first, then the current playlist, then
     * the service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ?
                Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, as with an empty list or when no row fits
     * completely, is stored as 0 so restoreListPosition always has a valid start.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the player state here too, since we have the preferences ready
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
     * True when the service exists and its playlist isSameAs ours; most playback UI updates and
     * all service broadcasts handled here are gated on it.
     */
    private boolean isPlaylistActive() {
        boolean isActive = (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));

        return isActive;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check for
     * this, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephonyService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Either starts a refresh animation on the toolbar's refresh action button, or
     * if the button isn't set up yet, flags it to be started when it's set up.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Delay starting the animation until the action bar is created.
            progressPending = true;
        }
    }

    /**
     * Either stops the refresh animation on the toolbar's refresh action button, or cancels
     * a pending animation when the refresh button is eventually created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when the service holds our
     * playlist. The title is read only when trackTitleView is null, as after onStop or playTrack;
     * otherwise broadcasts keep it current. While playing, the once-per-second progressUpdater is
     * scheduled.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // Always update the buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist, then asks
     * the manager service to write it to Radio181773_playlist.json.
     */
    private void savePlaylist() {
        Intent intentService = new Intent("com.AlteZo.Radio181773.PlaylistManager.action.SAVE", null,
                this, Radio181773_PlaylistManager.class);

        // FILENAME is required
        intentService.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181773_playlist.json");

        Radio181773_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intentService);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // If the service still holds our previous playlist, the index carry-over is
                // skipped and only the state is copied; otherwise a service playing an unrelated
                // playlist is left untouched by returning early.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int serviceCurrentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise that item is searched in the new list, e.g. if index 4 no
                    // longer holds the playing item but index 6 has its URI, 6 is used.
                    if ((serviceCurrentIndex == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(serviceCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        if (serviceCurrentItem != null) {
                            // Look the item up by identity first, then by URL
                            serviceCurrentIndex = loadedPlaylist.indexOf(serviceCurrentItem);

                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }

                    // A search that finds nothing (-1) or an index out of range leaves the loaded
                    // playlist's own index alone.
                    if (loadedPlaylist.isValidIndex(serviceCurrentIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }

                loadedPlaylist.playerState = audioService.getState();
            }

            // Assign the playlist to the service, since it's separate
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is absent or the name is null or empty; otherwise checks for a
     * file at the path the service resolves for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Ignore "No tracks"
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group, which
     * onContextItemSelected reads back. An invalid position produces an empty menu, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                // Group IDs: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephonyService()) {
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

    /**
     * Gets the title of the current activity for analytics.
     *
     * @return The title of the current activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181773_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return the fully qualified names of possible parent activities.
     *
     * @return A String array of fully qualified parent names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The activity_000_classes array lists the activities that can act as parent of this one.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity is a detail page.
     *
     * @return false, as this activity is a listing.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if this activity is reachable via the parent back stack.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns true if the activity uses a toolbar.
     *
     * @return true, as this activity uses a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and both
     * pending values are set, the flow continues to the storage permission check; if not, the
     * pending pair is cleared. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from requesting settings access
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    saveMediaWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
            int id = view.getId();

            // Play always hands our playlist to the service and resumes at the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    // Update player type and track index
                    playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our list it changes tracks itself; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent intentService = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intentService);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intentService = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intentService);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Any mode other than SEQUENTIAL counts as on, so the toggle returns from it to
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle is off, so turn it on and show a message
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Shuffle is on, so turn it off and show a message
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // current mode reads as OFF, so the next one is ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode :
                        Playlist.RepeatMode.OFF;

                switch (repeatMode) {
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
            }
        }
    }

    /**
     * The item id is the track position and the group id the action. Handled groups return true,
     * while unknown groups and an id of -1 are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position != -1) {
            final int contextType = item.getGroupId();

            switch (contextType) {
                // Track info only stores the item and shows progress dialog 3; onPrepareDialog for
                // that dialog starts the actual lookup.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone actions need write-settings access first and storage permission second;
                // each missing grant detours through a prompt whose result resumes the flow.
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        // Get title and URL
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingLabel(audioItem);

                                // An item with neither title nor URI gives an empty label, so the
                                // app name is shared instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ThemeResolver.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string
                                                .error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Share the message
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones, since with flags 0 getService would otherwise return an
                            // existing match that still carries its old extras.
                            int requestCode = IdGenerator.next();

                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            // Build an intent to start player
                            final Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                    null, this, AudioService.class);

                            // The play intent gathers the position, player type, playlist id,
                            // manager action prefix, title and a PendingIntent that reloads the
                            // playlist file, and is then wrapped for the cache service.
                            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                // Identify the current playlist
                                playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            // Identify the action prefix associated with the current playlist
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio181773_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                // If the title is set, pass it to the player
                                playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                            }

                            // Build an intent to load the playlist if necessary
                            Intent loadIntent = Radio181773_PlaylistManager.createLoadIntent(
                                    this, "Radio181773_playlist.json");

                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            // Wrap the intent so we can pass it to the cache service
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to a newly
                            // started service.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    // Start the cache service
                                    Intent intent =
                                            new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("com.AlteZo.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);

                                    intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Download-only follows the same rule as download-and-play: live streams
                        // and items not marked downloadable are skipped without a message.
                        if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling works only through the bound cache service; without it nothing
                // happens.
                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play track
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this position is the track the service is playing
                // from our playlist.
                case 16:
                    // Pause track
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(playIntent);
                    }
                    break;

                case 17:
                    // Stop track
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(playIntent);
                    }
                    break;

                // For the service's current track the player rewinds and the stored progress is
                // set to 0; for any other track only the stored progress is reset, which needs the
                // cache service. The list is redrawn when something changed.
                case 18:
                    // Reset progress
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateAdapter = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.rewind();

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.AlteZo.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181773_activity_title);

        // The controls layout replaces the stub; INVALID_POSITION is -1, the same as View.NO_ID,
        // so the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(AdapterView.INVALID_POSITION);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup buttons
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

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on adapter changes, which lets RecyclerView skip
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeResolver.getAppNameResId(this);
        }

        // True when a track info dialog or lookup was active before recreation; it forces a max
        // age of 0 for the load below.
        boolean gettingTrackInfo = false;

        // Read saved instance state first
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;

            // Keys read here must match those written in onSaveInstanceState, including
            // LastBad7Html for lastFailedHtml.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Don't autoplay when re-created or started from a notification tap.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // If the manager is idle, the playlist is either requested from it or built here from
        // resources and shown at once. If it is busy, only the flags and the animation are set up
        // and the result is left to PlaylistManagerReceiver.
        if (!Radio181773_PlaylistManager.isLoading(this)) {
            // Set initial value for playlist expandable status.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181773_track_types,
                    R.array.Radio181773_track_files);

            // Expandable playlists come from the manager; the 24-hour limit is 1000 * 60 * 60 * 24
            // = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 24 hours, except while track info is shown or being fetched
                loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // Create playlist from resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.key = "Radio181773/radio_playlist_12";

                playlistExpander = playlistExpander.withResources(this,
                        R.array.Radio181773_track_files,
                        R.array.Radio181773_track_titles,
                        R.array.Radio181773_track_descriptions,
                        R.array.Radio181773_track_types);

                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = this.getClass().getName();

                // A resource-built playlist is complete at once, so the list is filled without
                // waiting for any broadcast.
                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Only override the expandable status if not restoring instance state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio181773_track_types,
                        R.array.Radio181773_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio181773_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Preload ads, if any
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the toolbar theme supplies the accent until
        // onToolbarSwatchReady passes a real one.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused, while onPrepareDialog refills it on every
     * showDialog. Id 2 shows track info and id 3 an indeterminate progress dialog during the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.audio_context_menu_track_info);

                android.support.v7.app.AlertDialog alertDialog;

                dialogBuilder.setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                // onSaveInstanceState check.
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                alertDialog = dialogBuilder.create();

                dialog = alertDialog;
                break;

            case 3:
                // Show a progress bar while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling mid-lookup stops the task and removes the dialog, so the next request
                // creates and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // User cancelled before the load completed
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
     * Share is pinned to the toolbar or removed depending on shareActionVisible. The refresh item
     * is kept only when needRefreshAction is set, and a pending animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add base menu items
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so callbacks arriving
        // after destruction find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(playIntent);
                }
                result = true;
                break;

            case R.id.share:
            {
                String shareMessage = "";

                // With an active service the share text is its now-playing text, unless that is
                // the no_track placeholder, plus the URI for remote items; otherwise it is built
                // from the playlist's current item. The app name is the last fallback.
                if ((audioService != null) && audioService.isActive()) {
                    // Get the current title
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    // Include the URL for streams only
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }

                            shareMessage += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareMessage = buildNowPlayingLabel(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, themeIndex));
                }

                // Share the message
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can return
                // to the same row.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            default:
                result = false;
                break;
        }

        // Items left with result false, including both shuffle items, are passed on to the
        // superclass as well.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the lookup whose result
     * later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Track info
                if (showingTrackInfo) {
                    // Each of artist, album, year, stream status and description has a heading, a
                    // divider and a text view that are shown or hidden together, depending on
                    // whether the text is empty.
                    if (trackInfoView != null) {
                        // Title
                        final TextView titleTextView =
                                (TextView) trackInfoView.findViewById(R.id.title_text);

                        // An untitled track shows the track_has_no_title string instead.
                        String titleText = trackInfoTitle;

                        if ((titleText == null) || (titleText.length() == 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        }

                        if (titleTextView != null) {
                            titleTextView.setText(titleText);
                        }

                        // Artist
                        View artistHeading =
                                trackInfoView.findViewById(R.id.artist_heading);

                        View artistLine =
                                trackInfoView.findViewById(R.id.artist_line);

                        final TextView artistTextView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);

                        String artistText = trackInfoArtist;

                        if ((artistText != null) && (artistText.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(artistText);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        View albumHeading =
                                trackInfoView.findViewById(R.id.album_heading);

                        View albumLine =
                                trackInfoView.findViewById(R.id.album_line);

                        final TextView albumTextView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);

                        String albumText = trackInfoAlbum;

                        if ((albumText != null) && (albumText.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(albumText);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        final View yearHeading =
                                trackInfoView.findViewById(R.id.year_heading);

                        final View yearLine =
                                trackInfoView.findViewById(R.id.year_line);

                        final TextView yearTextView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);

                        String yearText = trackInfoYear;

                        if ((yearText != null) && (yearText.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(yearText);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        final View shoutcastHeading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);

                        final View shoutcastLine =
                                trackInfoView.findViewById(R.id.shoutcast_line);

                        final TextView shoutcastTextView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        String shoutcastText = trackInfoShoutcast;

                        if ((shoutcastText != null) && (shoutcastText.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(shoutcastText);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        final View descriptionHeading =
                                trackInfoView.findViewById(R.id.description_heading);

                        final View descriptionLine =
                                trackInfoView.findViewById(R.id.description_line);

                        final TextView textView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);

                        String descriptionText = trackInfoDescription;

                        if ((descriptionText != null) && (descriptionText.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(descriptionText);
                                textView.setVisibility(View.VISIBLE);

                                // Restore scroll position
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);

                                // Scrolling is posted so it runs after the dialog has laid out its
                                // new text.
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Getting track info
                final AudioItem audioItem = pendingTrackInfoItem;

                // Live streams get a status lookup unless their URL failed before; other items get
                // a tag lookup either from the assets or over HTTP.
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.LoadCallback() {
                                @Override
                                public final void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(audioItem, status);
                                }

                                @Override
                                public final void onError(String content, int responseCode) {
                                    // Only -3 and -1 keep the URL, so it is not asked again.
                                    if (responseCode == -3 || responseCode == -1)
                                        lastFailedHtml = content;
                                }
                            });

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A URL that already failed gets the empty status, so the info dialog
                            // opens without stream details.
                            showTrackInfo(audioItem, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata) {
                                // Artist, album and year come from the tags, the rest from the item.
                                removeDialog(3);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = metadata != null ? metadata.artist : "";
                                trackInfoAlbum = metadata != null ? metadata.album : "";
                                trackInfoYear = metadata != null ? metadata.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Start the AsyncTask to get track metadata
                        if (audioItem.isAsset()) {
                            // Handle as asset file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                // Open file descriptor
                                String path = audioItem.uri;

                                // Asset items live under the playlist folder when one is set, e.g.
                                // folder audio and uri a.mp3 open audio/a.mp3.
                                if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                    path = playlist.folder + "/" + path;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);

                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // If an error occurs, remove both the task and the
                                // getting info indicator
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Handle as external HTTP file
                            HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
                            trackInfoTask = httpTrackInfoTask;
                            httpTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from saveMediaWithPermission; an empty result array,
     * as when the request is interrupted, counts as denied. The pending pair is cleared for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only manager-backed playlists react: a status of EXPANDED starts another expansion, and
     * SAVED reloads the file under the same 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio181773_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    // Call the manager to load from disk if more than
                    // 24 hours have elapsed
                    loadPlaylistIfStale(1000 * 60 * 60 * 24);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's scroll offset is read from the live view
     * only while track info is showing; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the pending track info item as a Parcelable.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scrollview offset of the track info dialog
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if not already bound
        if ((!serviceBound) && (!serviceBindRequested)) {
            // Binding uses the START action, and serviceBindRequested keeps onStart from binding
            // again while this request is pending.
            serviceBindRequested = true;

            Intent intent = new Intent("com.AlteZo.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to player state change broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is registered once here and removed in onStop.
            IntentFilter statusIntentFilter =
                    new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");

            statusIntentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.AlteZo.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Subscribe to ringtone set notifications
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSetFilter =
                    new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");

            ringtoneSetFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetFilter);
            }
        }

        // Subscribe to playlist manager notifications
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.AlteZo.Radio181773.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // audioService keeps its reference through onStop, so after a restart this can refresh the
        // UI before the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Manager playlists are saved unless a save is already running. The prefetch is cancelled, the
     * service unbound and all three receivers removed; the cached title and seek views are dropped
     * and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Radio181773_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // Cancel the AsyncTask for preloading the audio cache
        if (prefetchTask != null) {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        // A bind still waiting for its connection is unbound too, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no status bar colour; any other value paints the controls background. The text
     * colour always goes to applyThemeColor, which handles -1 itself.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTextColor);
    }

    /**
     * Assigns the content view for the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reflects service broadcasts in the title, time, seek bar and buttons; every message is
     * ignored unless our playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // Ignore all messages that don't apply to the current playlist
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateChangedTo = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                // Preparing, Stopped and Playing start the blinker, and only Paused stops it.
                switch (AudioService.PlayerState.valueOf(playerStateChangedTo)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Update state and display
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and time to zero and blanks the title, except
                    // when it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null) {
                            // See if the title should be erased
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        // Update state and display
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Stop blinking when paused
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                    break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped blanks the title unless it already reads no_track.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    // Empty title means no track loaded
                    trackTitle = getString(R.string.no_track);
                } else {
                    // See if we have a status change to stopped
                    if (audioService != null) {
                        AudioService.PlayerState playerState = audioService.getState();

                        if (playerState == AudioService.PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title.
                String errorText = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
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
     * Turns manager results into a live playlist: a loaded or expanded list replaces the current
     * one, NOT_LOADED triggers an expansion, and an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list gets repeat OFF and the stored shuffle mode. updateServicePlaylist is
            // decided first, against the old playlist, because the assignment below replaces it;
            // the list is then saved straight back through the manager.
            if ("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or the same one
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio181773_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    if (updateServicePlaylist) {
                        // Set the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            // Stop blinking when paused
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service if it has none or the same one
                boolean updateServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));

                // Same handling as the loaded case, except that no save follows, since the
                // expansion request already asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio181773_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (updateServicePlaylist) {
                        // Set the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.AlteZo.Radio181773.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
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
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles each cached track's record with the files
     * on disk and with the service's player state, returning whether any record changed. It reads
     * everything through owner, which must be set before execute, and cancelling ends the loop at
     * the next track.
     */
    final class CachePrefetchTask extends AsyncTask {
        Radio181773 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = owner.playlist;
            boolean dataChanged = false;

            if ((currentPlaylist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean queueEnabled = NetworkState.isDownloadAllowed();

                // With the service known, the record of the service's current track is also forced
                // to match its playing, streaming or paused state.
                if (owner.audioService != null) {
                    boolean isActivePlaylist = owner.playlist.isSameAs(
                            owner.audioService.getPlaylist());

                    // If the service's playlist is the current playlist, get the active
                    // track info for comparison
                    AudioItem currentServiceItem = isActivePlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = owner.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            boolean currentTrackMatches = audioItem.
                                    isSameAs(currentServiceItem);

                            // Preload track state from cache
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                // Saved flags survive only while caching is allowed and the file
                                // exists; a DOWNLOADED record becomes saved when its file is
                                // present and falls back to NONE when not. For example, a saved
                                // track with caching disallowed loses its flag and marks the data
                                // changed.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.path))) {
                                        // Clear the saved flag if the file isn't available
                                        owner.cacheService.setItemSaved(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.path)) {
                                        // Set the saved flag if the file is available
                                        owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.State.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.State cacheState = cacheItem.state;

                                // Queued tracks are downloaded now if downloads are allowed; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track is reset to STOPPED.
                                if ((queueEnabled) &&
                                        (cacheState == CacheItem.State.QUEUED)) {
                                    // Start the download
                                    if ((audioItem.isDownloadable()) &&
                                            (!audioItem.type.isLiveStream())) {
                                        owner.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.State.PLAYING) ||
                                        (cacheState == CacheItem.State.STREAMING)) &&
                                        ((!isActivePlaylist) || (!currentTrackMatches))) {
                                    owner.cacheService.setItemState(url,
                                            CacheItem.State.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            if (isActivePlaylist && currentTrackMatches) {
                                // Match the cache state to the track's active state
                                CacheItem.State newState;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused, such as a
                                    // stopped one, leaves the record as it is.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.State.PAUSED;
                                }

                                owner.cacheService.setItemState(url, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Audio service is unavailable
                    int size = owner.playlist.size();

                    // Without the service only the saved flags and DOWNLOADED records are
                    // reconciled, following the same rules as above.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            // Preload track state from cache
                            if (owner.cacheService.isCached(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);

                                if (cacheItem.saved) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }

                                    // Clear the saved flag if the file isn't available
                                    owner.cacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.path)) {
                                        // Set the saved flag if the file is available
                                        owner.cacheService.setItemSaved(url, true);
                                    } else {
                                        owner.cacheService.setItemState(url,
                                                CacheItem.State.NONE);
                                    }
                                }

                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;

            // The list is redrawn only when a record changed and the pass was not cancelled.
            if (!isCancelled() && dataChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
