/*
 * Drives a radio station list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through AudioListAdapter, and sends play, pause, stop, skip and per-track commands to
 * AudioService as start intents, while holding a bound reference to the service for queries. A
 * bound AudioCacheService handles downloads and cache state. SetRingtoneService applies a track as
 * ringtone, notification or alarm sound once the storage and system-settings permission prompts
 * are answered. Radio181764_PlaylistManager loads, expands and saves the list in the background,
 * and results come back as local broadcasts to three receivers that live only between onStart and
 * onStop, the same window in which the audio service is bound. The playlist field is the shared
 * state: the service connection may swap it for the service's own instance, and the manager
 * receiver replaces it and copies the service's current position into it.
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener; refreshPlaylistView passes this for all three roles when it creates
 * the AudioListAdapter.
 */
public class Radio181764 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Passed as the file name on every load, save and expand request and to createLoadIntent, so
     * all of them refer to one stored list.
     */
    private static final String PLAYLIST_NAME = "Radio181764_playlist.json";
    /**
     * Key given to every PlaylistExpander built here: the embedded list in onCreate and the
     * expander handed to the manager in expandPlaylist.
     */
    private static final String DATA_PATH = "Radio181764/radio_playlist_10";

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with its group set to the
     * action and its item id set to the track position, and onContextItemSelected switches on the
     * group to pick the action.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DETAILS = 6;
    /**
     * These values share the group-id switch in onContextItemSelected with the CONTEXT_GROUP
     * values, so every one of them must stay distinct from the others.
     */
    private static final int CONTEXT_ITEM_CACHE = 11;
    private static final int CONTEXT_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_ITEM_CANCEL_CACHE = 13;
    private static final int CONTEXT_ITEM_PLAY_CACHE = 14;
    private static final int CONTEXT_ITEM_PLAY = 15;
    private static final int CONTEXT_ITEM_PAUSE = 16;
    private static final int CONTEXT_ITEM_STOP = 17;
    private static final int CONTEXT_ITEM_RESET = 18;
    private static final int CONTEXT_ITEM_DELETE_FROM_CACHE = 19;

    /**
     * Each code is both the pendingRequestCode stored while a prompt is open and the requestCode
     * given to requestPermissions; onRequestPermissionsResult maps it back to a RingtoneManager
     * type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by setSoundWithPermissionRequest;
     * onActivityResult resumes the pending sound request only for this code.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /**
     * Written into audioService.playerType, and into the PLAYER_TYPE extra, whenever this screen
     * hands its list or a play command to the audio service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Preference file read and written through getPrefs for the shuffle and repeat modes. It is
     * separate from the activity-private preferences returned by getPreferences, which hold the
     * keys below.
     */
    protected static final String PREFS_NAME = "com.AlteZo.AudioActivity";
    /**
     * Written by saveScrollPosition into the activity-private preferences; restoreScrollPosition
     * reads PREFS_LIST_INDEX back to scroll the list.
     */
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * Ids of the two managed dialogs. For DIALOG_GETTING_TRACKINFO, a progress dialog,
     * onPrepareDialog starts the metadata loader; DIALOG_TRACKINFO shows the result held in the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * -1 means not yet resolved. onCreate fills it from ThemeResolver.getAppNameResId, and both
     * share paths use it for the station-name fallback text.
     */
    int stationId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * Starting values only. applyToolbarColors replaces accentColor and secondaryColor, first from
     * onCreate with -1 and later from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or onStop.
     * bindingPending is set as soon as bindService is issued, so onStart does not bind twice.
     * onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioService audioService;
    /**
     * On connect it takes the service from the binder, refreshes the controls and restarts the
     * paused-time blink. It then reconciles the two playlists and runs any autoplay that
     * refreshPlaylistView could not run because the service was not yet bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes out of serviceReference through get(), so it may be null; the
            // checks below keep the later steps from using it in that case.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // A service with no list adopts this one with autoplay off. If the service holds a
            // list that isSameAs this one, the activity switches to the service's instance so both
            // share one current index and state, and the adapter is repointed at it. A different
            // list is left in place, so playback of that list is not replaced.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent is played unconditionally
                // here. refreshPlaylistView, by contrast, plays it only when the service is
                // stopped or paused on another list. Both flags are cleared so that a later
                // refreshPlaylistView does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Autoplay never interrupts playback, as in refreshPlaylistView.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        // Example: with the service paused on this same list, nothing starts; with
                        // the service stopped, or paused on another list, track 0 starts. The flag
                        // is cleared in every case, so this happens at most once per launch.
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }

    };
    /**
     * cacheBound and audioCacheService are set by cacheConnection. While audioCacheService is
     * null, the cache-and-play, download and delete menu actions fall back to start intents,
     * cancelling does nothing, and isCachedFileAvailable and PlaylistCacheTask report no cached
     * files.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set permanent content file name
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Load cache and merge with content items
            audioCacheService.loadAndMerge("Radio181764_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // trackInfoLoader is cleared together with the binding flag when the cache service
            // drops.
            trackInfoLoader = null;
        }

    };

    /**
     * The list the adapter shows and the one handed to the service. It stays null until onCreate
     * builds the embedded list or PlaylistManagerReceiver delivers a loaded or expanded one, so
     * most methods check it first. serviceConnection may replace it with the service's matching
     * instance.
     */
    private Playlist playlist;

    /**
     * Created and registered in onStart only while null, and unregistered and nulled in onStop, so
     * each receiver is registered at most once per start.
     */
    private Radio181764.AudioServiceReceiver audioReceiver;
    private Radio181764.SetRingtoneReceiver ringtoneReceiver;
    private Radio181764.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Progress Indicator
    private boolean blinkState = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread. Loader callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility. blinkState starts false, so the first tick hides the
            // time, the next shows it, and so on. startBlinking runs it when playback pauses;
            // stopBlinking stops it and forces the view visible.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    // Track title string from services
    private String statusText;

    // UI Widgets
    private TextView trackTitleView;
    /**
     * Looked up lazily only in the Stopped broadcast branch and cleared in onStop;
     * progressRunnable and the position broadcast update just the time text while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True only on a fresh creation that did not come from the notification. It is consumed by
     * refreshPlaylistView or serviceConnection, whichever can act first.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is reset to -1 once
     * acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable lists and is
     * carried through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private Radio181764.PlaylistCacheTask cacheTask;
    /**
     * Decided from the track type and file resource arrays when the manager is idle or on a fresh
     * start. It gates the reload in onRestart and the save in onStop, and it is carried in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration-change instance is retained, and reset in onPause.
     */
    private boolean retainingConfig;

    // Layout Elements
    private MenuItem refreshMenuItem;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast indicating mode changes
    private Toast toast = null;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog. They are kept as fields so onPrepareDialog can fill the
     * view after a rebuild and onSaveInstanceState can carry them; showingTrackInfo marks that the
     * dialog should be showing.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACKINFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Track info loader
    TrackInfoTask infoTask;
    /**
     * infoTask is the running metadata loader, cancelled by the progress dialog's cancel listener
     * and by onDestroy. pendingTrackItem is the item being looked up; it is saved in the instance
     * state so the lookup can run again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose info request failed with status -3 or -1. isNewHtml compares
     * against it, so a repeat request shows empty info at once instead of loading again. It is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding trackInfoLoader;

    // Refresh mode
    private boolean progressWanted = false;

    // Requested action key
    private int pendingRequestCode = -1;
    /**
     * While a permission prompt or the settings screen is open, pendingRequestCode holds the
     * PERMISSIONS_REQUEST code and pendingRingtoneType holds the list position of the track, not a
     * ringtone type. -1 in either means nothing is pending, and every outcome resets both.
     */
    private int pendingRingtoneType = -1;

    // Context menu features
    private boolean ringtoneAllowed = true;
    /**
     * Feature switches checked both when the context menu is built and when an entry is handled;
     * all start true.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // Ensure share appears on menu
    private boolean showShareAction = true;

    // Expand strings associated with current track or station
    private String buildTrackTitle(AudioItem track) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; an
        // album with a year and no artist gives "Song (Alb, 1999)". A remote item then gets a
        // space and its URI appended. With no title the URI alone is used, and a null track, or an
        // item with neither a title nor a URI, leaves an empty string.
        String trackInfo = "";

        // Handle player labels
        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                trackInfo = title;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo = trackInfo + " (";

                    if (hasArtist) {
                        trackInfo = trackInfo + artist;

                        if (hasAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }

                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo = trackInfo + album;

                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                }

                // Add the URL of a remote item
                if (track.isRemote()) {
                    trackInfo = trackInfo + " " + track.uri;
                }
            } else {
                // No item title, check for stream when title isn't present
                String stream = track.uri;

                if (stream != null && stream.length() > 0) {
                    trackInfo = track.uri;
                }
            }
        }

        // Even an empty result is wrapped in the listening_to format, so callers detect "no track
        // text" by comparing with getString(R.string.listening_to, "") rather than with an empty
        // string.
        return getString(R.string.listening_to, trackInfo);
    }

    // Request storage permission, then set the sound
    private void setSoundWithPermission(int requestCode, int position) {
        // The request is stored before the permission check so the permission callbacks can finish
        // it later with the same position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Check to see if we have permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Check to see if we need to show a rationale for requesting the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio181764.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a pop-up with an explanation, then try again if user hits "Retry"

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Retry asks again with the stored code. Its result arrives in
                                    // onRequestPermissionsResult, which reads the position from
                                    // pendingRingtoneType.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Try again
                                        ActivityCompat.requestPermissions(Radio181764.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Prompt the user for the permission
                ActivityCompat.requestPermissions(Radio181764.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have the permission, go ahead and handle the request
            switch (requestCode) {
                // The permission is already granted: the request code picks the RingtoneManager
                // type and the sound is set now.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the pending request parameters
            pendingRequestCode = -1;
            // Cleared on the granted path too, including for an unrecognised code, so a stale
            // request cannot run later.
            pendingRingtoneType = -1;
        }
    }


    // Reload playlist if it's been expanded and stale; otherwise load stored playlist
    private void loadPlaylistIfStale(long millisecs) {
        // Asks the playlist manager to LOAD the stored list, passing the file name and a maximum
        // age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast: PlaylistManagerReceiver adopts a loaded list and answers NOT_LOADED by
        // expanding from the resource arrays.
        Intent loadIntent = new Intent(
                "com.AlteZo.Radio181764.PlaylistManager.action.LOAD",
                null,
                this,
                Radio181764_PlaylistManager.class);

        loadIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);

        loadIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs);

        // onCreate passes 0 when track info is pending and 86,400,000 (1000 * 60 * 60 * 24)
        // otherwise; onRestart passes the latter.
        startService(loadIntent);
    }

    /**
     * Update track details
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastStatus status) {
        // Clear the pending task when complete
        infoTask = null;
        // The loader fields are cleared at once, before the posted UI work runs, so
        // onSaveInstanceState no longer records a pending lookup.
        pendingTrackItem = null;

        // Everything that touches dialogs and the trackInfo fields runs in the posted Runnable on
        // the handler's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    String shoutcastText = "";

                    // A status other than ShoutcastStatus.empty() adds stream details. Example:
                    // item title "Jazz FM" and song title "Tune" give "Jazz FM", two line
                    // separators, then "Tune". An empty song title leaves just the item title.
                    if (status != null && status != ShoutcastStatus.empty()) {
                        // It's a shoutcast track
                        final String NL = System.getProperty("line.separator");

                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + NL + NL + status.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // A streamStatus other than 0 selects the online text. Current and unique
                        // listeners, peak, maximum and bitrate each follow on their own line.
                        shoutcastText = getString(
                                (status.streamStatus != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + NL + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                                + NL + getString(R.string.metadata_peak_listeners, status.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners, status.maxListeners)
                                + NL + getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        // Not a shoutcast track
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = shoutcastText;

                    // No artist, album or year is set on this path, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    // Scroll to top of description
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog fills the view.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this screen's list, to the service's list when bound (possibly the same
     * object), and to the PLAYLIST_MODE preference, which getPlaylistMode reads first. The toast
     * shows only for a non-empty message; the options menu passes null.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Follows the same pattern as applyPlaylistMode, but the service is updated through
     * setRepeatMode. Lists delivered by PlaylistManagerReceiver start with OFF regardless of the
     * stored REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * One click listener serves both buttons, so it must tell them apart by its which argument.
     * cancelListener covers dismissal by back press or an outside tap.
     */
    private void showPermissionRationale(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and only when this screen's list is the service's list.
        // Otherwise play shows, even while another list plays.
        boolean canPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    // Whether the cached copy of a file exists
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the
        // cache service resolves the name to a path, which is checked on disk.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // With lastBadHtml null, any non-null URI counts as new; a null URI never does.
        return html != null && !html.equals(lastBadHtml);
    }

    // Ask the user to allow changing system settings
    private void setSoundWithPermissionRequest(int requestCode, int position) {
        // Used when Settings.System.canWrite is false on API 23 and later. OK opens the system
        // write-settings screen; on return, onActivityResult checks canWriteSettings and re-enters
        // setSoundWithPermission with the stored code and position.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User has chosen to update system settings
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings entry for this app rather
                                    // than the general list.
                                    intent.setData(Uri.parse("package:com.AlteZo"));
                                    startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Match the position of the service's current track in the new playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the list comparisons below.
                Playlist.init();

                // Position is carried over only when the service's list fails isEqualTo against
                // the current one but isSameAs the new one. If it is not the same list at all,
                // the method returns before setPlaylist, so playback of another list is left
                // alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service's index is -1, or it points at an item that differs
                    // from the service's current item. The current item is then searched in the
                    // new list, first as an item and then by URI, so if it now sits at position 3
                    // the new list's index becomes 3. When there is no current item, or neither
                    // search matches, the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();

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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Reached when the service's list either isEqualTo the current one or isSameAs the
                // new one; the player state is copied in both cases.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets the new list in every case that reaches here, including when it had
            // no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused and only its text replaced, so quick mode toggles update a
            // single message rather than queue several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 means no palette swatch: the accent then comes from the toolbar theme's text color,
        // and it keeps its previous value when no toolbar theme is set.
        if (swatchColor == -1) {
            // Find the toolbar theme colors
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                // Set the accent color to the toolbar text color
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }

        // Default secondary color is same as accent
        secondaryColor = accentColor;

        // Find the secondary text colors
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        // The secondary color defaults to the accent and is derived from the toolbar theme when
        // there is one.
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        // Toolbar label color is accent color
        ImageView playButton = (ImageView) findViewById(R.id.play);

        // The locals here shadow the fields of the same names, so these lookups only tint the
        // views and do not store them in the fields.
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setSoundFromItem(int itemIndex, int ringtoneType) {
        // Only attempt to write if external media is available
        // Otherwise, a nonexistent path will be specified
        if (isExternalStorageMounted()) {
            // Checks run in order: external storage mounted, playlist present, index valid, item
            // not a live stream, and for a ringtone a phone radio present. Only when all of them
            // pass is SetRingtoneService started with the item, the list's folder and the type;
            // its outcome is broadcast to SetRingtoneReceiver.
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // We can't set a stream as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A mobile ringtone can't be set without a phone radio
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", selectedItem);

                        intent.putExtra(
                                "com.AlteZo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    // We couldn't get information about the item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // We don't have a valid playlist
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up only while the field is null, and nothing is shown if the layout
        // lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int position) {
        // The index is set first so the list handed to the service already points at the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // The item comes from the adapter, so recycler must exist (onCreate sets it up) and the
        // position must be within the adapter's range.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        // Without a bound service nothing starts; only the list's current index has moved.
        if (item != null && audioService != null) {
            // Tell service to stay alive in "started" state
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // Start Audio Service
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX names the track the PLAY action should start.
            playerIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Wait until service is fully started to select track title display
            trackTitleView = null;

            // Bind to the service
            if (!serviceBound) {
                // Clearing trackTitleView above makes updatePlaybackUi fetch the now-playing text
                // again. When the service is not yet bound, the connection callback runs that
                // update instead.
                bindingPending = true;
                bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the title survives recreation
        // through the saved state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Get readable name for ringtone options
     */
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, so callers pass only those three.
        int soundTypeNameResourceId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameResourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeNameResourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }


        return getString(soundTypeNameResourceId);
    }

    /**
     * @return The value used to indicate an event key in analytics
     */
    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Hands the manager a fresh expander carrying this screen's key, the saved shuffle mode
        // and repeat OFF as the current playlist, then sends EXPAND with the four resource array
        // ids. SAVE_AFTER_EXPANDING asks for the result to be stored under PLAYLIST_NAME. A later
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops the refresh animation started here.
        Intent expandIntent = new Intent(
                "com.AlteZo.Radio181764.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio181764_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);

        builder.key = DATA_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Set through the manager's static holder before startService, the same handoff
        // savePlaylist uses.
        Radio181764_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181764_track_files);

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181764_track_titles);

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181764_track_descriptions);

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181764_track_types);

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);

        expandIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    // Use existing loaded playlist
    private void refreshPlaylistView() {
        // Does nothing until onCreate has set up the recycler.
        if (recycler == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap in the current list.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio181764));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first fully visible row saved by saveScrollPosition.
        restoreScrollPosition();

        // Start playback of selected track
        if (playlist != null && audioService != null) {
            // Autoplay here never interrupts playback: it starts only when the service is stopped,
            // or paused on a different list. autoPlayTrack is cleared even when nothing started,
            // and autoPlayOnStart is cleared once either branch has run. With no bound service,
            // both flags wait for serviceConnection.
            if (autoPlayTrack >= 0) {
                boolean serviceIsIdle =
                        audioService.isPaused()
                                && !playlist.isSameAs(audioService.getPlaylist());

                // If the service is active but not playing this list, override paused/stopped state
                if (audioService.isStopped() || serviceIsIdle) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean serviceIsIdle =
                        audioService.isPaused()
                                && !playlist.isSameAs(audioService.getPlaylist());

                // If the service is active but not playing this list, override paused/stopped state
                if (audioService.isStopped() || serviceIsIdle) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private preference file shared with applyPlaylistMode and applyRepeatMode.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: the stored PLAYLIST_MODE, then this screen's list, then the
        // service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void restoreScrollPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstTrack = prefs.getInt(PREFS_LIST_INDEX, 0);

            // Set list view scroll position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstTrack);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstTrack == RecyclerView.NO_POSITION) {
                firstTrack = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstTrack);

                    // Save player state information
                    if (playlist != null) {
                        // The player state name and current index are stored alongside the scroll
                        // row when a list exists.
                        editor.putString(PREFS_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Stop blinking and show the current time
    private void stopBlinking() {
        // The view is forced visible because the blinker may have stopped on its hidden phase.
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

    /**
     * Uses isSameAs, not reference equality; false while the service is unbound or no list is
     * loaded.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer versions go
     * through the settings screen.
     */
    private boolean canWriteSettings() {
        // If the platform version is 23 and higher, then we have to ask the user for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }

        // Otherwise, the permission is already granted, so ok
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE; false therefore means a device reported to have no phone radio.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Show refresh indicator if action bar present
     */
    private void startRefreshAnimation() {
        // Before the options menu exists, progressWanted records the request and
        // onCreateOptionsMenu replays it; the flag is also carried in the saved state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void stopRefreshAnimation() {
        // progressWanted is cleared even when the menu item does not exist yet, which cancels a
        // deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWanted = false;
    }

    // Update title, button states and seekbar only if service connection established
    // Otherwise, callback to service will handle updates
    private void updatePlaybackUi() {
        // Nothing happens unless the service is bound and playing this screen's list; otherwise
        // the service's broadcasts drive the display.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is read from the service only while trackTitleView is null. playTrack
                // and onStop clear it so the next update refreshes the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int elapsed = audioService.getPosition();

                // -1 from getPosition means no position and is shown as "0:00".
                if (elapsed != -1) {
                    setCurrentTimeText(TimeFormatter.format(elapsed));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Starts the once-per-second progress updates, which then reschedule themselves
                // while playback lasts.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Show progress
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves playlist to internal storage
     */
    private void savePlaylist() {
        // The list passes through the manager's static current-playlist slot; the SAVE intent
        // carries only the file name.
        Intent saveIntent = new Intent(
                "com.AlteZo.Radio181764.PlaylistManager.action.SAVE",
                null,
                this,
                Radio181764_PlaylistManager.class);

        saveIntent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                PLAYLIST_NAME);

        Radio181764_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Runnable that will update the progress indication based on actual audio progress
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position, updates the seek bar when present and the time text,
            // and reposts itself one second later only while the service is still playing, so the
            // loop ends at pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentTrackTimeMs = audioService.getPosition();

                    if (currentTrackTimeMs != -1) {
                        seekBar.setProgress(currentTrackTimeMs);
                        setCurrentTimeText(TimeFormatter.format(currentTrackTimeMs));
                    } else {
                        // On -1 the bar receives -1 as its progress and the time reads "0:00".
                        seekBar.setProgress(currentTrackTimeMs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Allow 1 second until next status update
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    final int currentTrackTimeMs = audioService.getPosition();

                    if (currentTrackTimeMs != -1) {
                        setCurrentTimeText(
                                TimeFormatter.format(currentTrackTimeMs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Allow 1 second until next status update
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }

    };

    // Show playlist context menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries carry the track position as item id and the action as group id; nothing is
        // added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedTrack = playlist.getItem(position);

            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                // Track info is offered only when the item itself could be read.
                menu.add(CONTEXT_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which setSoundFromItem checks again
            // before acting.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Start playback for selected track
     *
     * @param position Index of track in list
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181764_activity_title);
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
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One checker is shared by all instances of this activity.
     */
    private static AndromoActivity.AndromoHelper parentChecker
            = new AndromoActivity.AndromoHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle IO that requires missing permissions being approved by user
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user has responded
        switch (requestCode) {
            case REQUEST_SYSTEM_WRITE_SETTINGS:
                // After the settings screen returns, a granted permission resumes the stored
                // request through setSoundWithPermission, which may still ask for storage
                // permission; otherwise the request is dropped.
                if (canWriteSettings()) {
                    // The user has approved the setting: activate the pending action request
                    if (pendingRequestCode != -1
                            && pendingRingtoneType != -1) {
                        setSoundWithPermission(pendingRequestCode,
                                pendingRingtoneType);
                    }
                } else {
                    // The user did not approve the setting: reset the pending action request
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }

                break;

            default:
                // Do nothing
                break;
        }

        // Every result, handled here or not, is also passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play resends this list and its current index, while pause and stop send bare intents.
        // Previous and next go to the service only while it plays this list, and otherwise move
        // this list's own index and redraw. The last two ids toggle shuffle and cycle the repeat
        // mode.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // The list is handed to the service again before the PLAY intent, even if the service
            // held another list.
            if (audioService != null) {
                // Tell the service to stay alive in "started" state
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;

                // Resume current track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // 0 is used when no list exists.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);

                // Analytics
                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause current track
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop current track
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move this list's
            // highlighted index.
            if (isPlayingThisPlaylist()) {
                // Skip back to previous track
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                // Refresh the display
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Skip to next track
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                // Refresh the display
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle state
            final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
            // getPlaylistMode includes the stored preference, so the toggle follows the persisted
            // mode; any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Toggle the repeat state
            final Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode
                    : Playlist.RepeatMode.OFF;

            // Off > one repeat > all repeat > off
            switch (currentRepeatMode) {
                // The current mode comes from this list alone, and is OFF when absent. Cycle
                // example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and ALL_TRACKS
                // becomes OFF, each with its own toast.
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handle context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions set in onCreateItemContextMenu; -1 goes to the base class
        // untouched.
        int position = item.getItemId();
        AudioItem trackItem;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The three sound actions differ only in their code. When system settings are writable
        // they go straight to setSoundWithPermission; otherwise the write-settings prompt comes
        // first.
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_SET_RINGTONE:               // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        setSoundWithPermissionRequest(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_NOTIFICATION:            // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        setSoundWithPermissionRequest(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_ALARM:                     // Set as alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSIONS_REQUEST_SET_ALARM, position);
                    } else {
                        setSoundWithPermissionRequest(PERMISSIONS_REQUEST_SET_ALARM, position);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:          // Share the item
                if (shareAllowed) {
                    // shareIntent stays null when the list or the item is missing, so only the
                    // error toast appears.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            String subject = buildTrackTitle(playlistItem);

                            // The station name is used only when the formatted subject carries no
                            // track text.
                            if (subject.length() == 0 || subject.equals(getString(R.string.listening_to, ""))) {
                                // Fall back to the station name
                                subject = getString(R.string.listening_to, ThemeResolver.getAppName(this, Radio181764.this.stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            // We couldn't get information about the item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // We don't have a valid playlist
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;

            case CONTEXT_GROUP_DETAILS:        // Get details
                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        // The progress dialog's onPrepareDialog reads pendingTrackItem and starts
                        // the matching loader.
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;

            case CONTEXT_ITEM_CACHE: {           // Cache track and play it
                // Cache and play: only downloadable items that are not live streams qualify. A
                // PLAY intent for this position is wrapped in a PendingIntent and handed over with
                // the download request.
                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    // Don't attempt to cache invalid items or streams
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent separate,
                        // since the platform matches PendingIntents by request code and intent but
                        // ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String currentTitle = trackItem.title;

                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

                        if (currentPlaylist != null) {
                            // The extras identify the list by id and manager action prefix, carry
                            // the track title when present, and include a pending LOAD intent for
                            // the stored list.
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio181764_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            playIntent.putExtra("com.AlteZo.extra.TITLE", currentTitle);
                        }

                        Intent loadIntent = Radio181764_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_NAME);

                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent action = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // The bound service takes the download directly. Otherwise a DOWNLOAD
                        // start intent carries the URI, autoplay true and the same PendingIntent.
                        if (action != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        trackItem.uri,
                                        false,
                                        true,
                                        action);
                            } else {
                                Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", action);
                                startService(intent);
                            }

                            // Analytics
                            String eventName = getEventName();
                            String eventParam = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
            break;

            case CONTEXT_ITEM_DOWNLOAD:  {        // Download track
                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    // Don't attempt to cache invalid items or streams
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // The same download without autoplay: direct when the service is bound,
                        // through a start intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(
                                    trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                    }
                }
            }
            break;

            case CONTEXT_ITEM_DELETE_FROM_CACHE:    // Delete from cache
                if (playlist != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        // Deletion goes to the bound service, or out as a DELETE start intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(
                                    trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }

                    }
                }
                break;

            case CONTEXT_ITEM_CANCEL_CACHE:    // Cancel download
                // Cancelling needs the bound service; with none, the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        audioCacheService.cancelDownload(
                                trackItem.uri);
                    }
                }
                break;

            case CONTEXT_ITEM_PLAY_CACHE:       // Play Now
            // Both entries play the selected track through playTrack.
            case CONTEXT_ITEM_PLAY: {
                playTrack(position);

                // Analytics
                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
            }
            break;

            case CONTEXT_ITEM_PAUSE:     // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the position is the service's current track in
                    // this same list.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        // Tell service to stay alive in "started" state
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_STOP:      // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        // Tell service to stay alive in "started" state
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_ITEM_RESET:      // Stop and reset progress
                // The service is rewound only for its current track in this list. The cached
                // progress for the position is zeroed whenever the cache service is bound, and the
                // rows are redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;

                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        audioService.rewind();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                // Not handled here
                return super.onContextItemSelected(item);
        }

        // Every case that reaches here counts as handled.
        return true;
    }

    /**
     * Create service connection
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry all the messages for the three receivers registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the action bar title
        setToolbarTitle(R.string.Radio181764_activity_title);

        // Reference UI elements
        final ViewStub placeHolder = (ViewStub) findViewById(R.id.music_controls);

        // The control bar layout is inflated into the stub; NO_ID leaves the inflated root with
        // the id from its own layout.
        if (placeHolder != null) {
            placeHolder.setLayoutResource(R.layout.radio_controls);
            placeHolder.setInflatedId(ViewStub.NO_ID);

            if (placeHolder.inflate() == null) {
                placeHolder.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here and routed to onClick; updatePlayPauseButtons repeats
        // the lookup while the fields are null.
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

        // Initialize the recycler
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The recycler must be in the layout: it is used without a null check here, in playTrack
        // and in the receivers.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager = new LinearLayoutManager(this));

        // stationId comes from ThemeResolver only if it is not already set.
        if (stationId == -1) {
            stationId = ThemeResolver.getAppNameResId(this);
        }

        // Set when the restored state shows a track info dialog or a pending lookup; it forces a
        // load with maximum age 0 below.
        boolean needNewPlaylist = false;

        // Restore current state
        if (savedInstanceState != null) {
            needNewPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needNewPlaylist;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup restored here runs again when the progress dialog is prepared.
            if (pendingTrackItem != null) {
                needNewPlaylist = true;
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

            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Select track from Intent
        boolean fromFreshBoot = false;
        final Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // fromNotification being true suppresses autoplay even on a fresh creation.
            fromFreshBoot = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true, a rotation with saved state gives
        // false, and a launch from the notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromFreshBoot);

        // Three start paths: with the manager idle, an expandable list loads through the playlist
        // manager and a fixed list is built from the resource arrays right away; while the manager
        // is loading or expanding only flags are set here.
        if (!Radio181764_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist manager idle
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181764_track_types,
                    R.array.Radio181764_track_files);

            // Expandable lists show the refresh action and load from storage; the manager's
            // broadcast then fills the list.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Check how recently remote playlist was updated
                long expansionCheckAge;

                if (showingTrackInfo || needNewPlaylist) {
                    expansionCheckAge = 0;
                } else {
                    // 86,400,000 ms, one day.
                    expansionCheckAge = 1000 * 60 * 60 * 24;
                }

                // Load previously expanded playlist
                loadPlaylistIfStale(expansionCheckAge);
            } else {
                // Use embedded playlist
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);

                builder.key = DATA_PATH;

                // A fixed list is built from the four resource arrays at once, with the saved
                // shuffle mode and repeat OFF, and is shown right away.
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Radio181764_track_files,
                        R.array.Radio181764_track_titles,
                        R.array.Radio181764_track_descriptions,
                        R.array.Radio181764_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // Playlist manager busy
            if (savedInstanceState == null) {
                // Determine playlist mode
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio181764_track_types,
                        R.array.Radio181764_track_files);

                // Only on a fresh creation; otherwise the flags restored from the saved state
                // stand.
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way restarts the spinner, and its PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Radio181764_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make speaker default audio channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The track info view is inflated afresh for each dialog creation. Both OK and cancel
            // clear showingTrackInfo, so the dialog is not reopened after recreation.
            case DIALOG_TRACKINFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear state flags
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear state flags
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate status bar
            case DIALOG_GETTING_TRACKINFO:
                // Cancelling the progress dialog cancels the running loader and forgets the
                // pending item; with no loader running, the cancel only closes the dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                // Unknown ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (showShareAction) {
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


        // The refresh item exists only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWanted) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument superclass overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Attempt to load the ad
        AdLoader.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Free player on exit
     */
    @Override
    public void onDestroy() {
        // Any running loader is cancelled and the references are dropped before the superclass
        // teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle menu options
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result sends the item on to the superclass at the end. That covers the shuffle
        // items, unknown ids, and the repeat items when no list exists.
        boolean result = true;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved before expanding so the refreshed list can reopen there.
                saveScrollPosition();

                expandPlaylist();

                // Event key indicates this update was intended by user
                String eventName = getEventName();
                String eventParam = getActivityTitleForAnalytics();
            }
            break;

            case R.id.shuffle_mode_off:       // Shuffle Off
                result = false;
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:       // Shuffle On
                result = false;
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:       // Repeat Off
                repeatMode = Playlist.RepeatMode.OFF;
                break;

            case R.id.repeat_mode_single:    // Repeat Single
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;

            case R.id.repeat_mode_all:    // Repeat All
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;

            case R.id.share:                    // Share
                String shareMessage = "";

                // Share text: while the service is active, the now-playing text (unless empty or
                // no_track) wrapped in listening_to, with a remote item's URI appended after a
                // space, or used alone. Otherwise the current item's formatted title is used, and
                // otherwise the station name.
                if (audioService != null
                        && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();

                    // For a remote item the URL is appended after a space, or used alone when there
                    // was no title.
                    if (streamItem != null && streamItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + streamItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = buildTrackTitle(currentItem);
                }

                if (shareMessage.length() == 0) {
                    // Fall back to the station name
                    shareMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                break;

            case R.id.goto_current_track:        // Scroll to current track
                // This entry always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:       // Stop Playback
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            default:
                result = false;
                break;
        }

        // Handle repeat mode change
        if (repeatMode != null) {
            // Repeat entries apply only when a list exists; otherwise they go to the superclass.
            if (playlist != null) {
                applyRepeatMode(repeatMode, null);
            } else {
                // Playlist may not exist yet
                result = false;
            }
        }

        if (result) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and player state are saved each time the activity leaves the foreground.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACKINFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // An empty or missing title shows track_has_no_title.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View statusHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View statusLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView statusView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (statusHeadingView != null) {
                            statusHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (statusLineView != null) {
                            statusLineView.setVisibility(View.VISIBLE);
                        }

                        if (statusView != null) {
                            statusView.setText(trackInfoShoutcast);
                            statusView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (statusHeadingView != null) {
                            statusHeadingView.setVisibility(View.GONE);
                        }

                        if (statusLineView != null) {
                            statusLineView.setVisibility(View.GONE);
                        }

                        if (statusView != null) {
                            statusView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the layout is done
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; trackInfoScrollY comes from the saved state, or is 0 for
                                // fresh info.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACKINFO:
                // Chooses the loader. Live streams use StreamInfoTask unless their URI failed last
                // time, assets are read through AssetInfoTask, and everything else goes to
                // HttpTrackInfoTask. Each success path removes the progress dialog and shows
                // DIALOG_TRACKINFO.
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A URI equal to lastBadHtml skips the request and shows an empty status
                        // at once.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(trackItem, status);
                                }

                                @Override
                                public void onError(String html, int status) {
                                    // Only codes -3 and -1 keep the failed URL as lastBadHtml.
                                    if (status == -3 || status == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            // Kept in infoTask so that the progress dialog's cancel or onDestroy
                            // can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            // If we've already loaded with no result, then show blank track info immediately
                            showTrackInfo(trackItem, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        // Missing info yields a null title, artist, album and year, so
                        // onPrepareDialog hides those sections and shows the no-title text. The
                        // description still comes from the item.
                        TrackInfoListener httpTaskListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                String title = info != null ? info.title : null;
                                String artist = info != null ? info.artist : null;
                                String album = info != null ? info.album : null;
                                String year = info != null ? info.year : null;
                                infoTask = null;
                                pendingTrackItem = null;

                                removeDialog(DIALOG_GETTING_TRACKINFO);

                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                showDialog(DIALOG_TRACKINFO);
                            }
                        };

                        if (trackItem.isAsset()) {
                            // Track is an asset
                            AssetInfoTask assetTask = new AssetInfoTask(httpTaskListener);
                            infoTask = assetTask;

                            try {
                                // Normalize the file name
                                String filePath = trackItem.uri;

                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3" from
                                // the assets; a null or empty folder opens the URI as it is.
                                String subFolder = playlist != null ? playlist.folder : null;

                                if (subFolder != null && !"".equals(subFolder)) {
                                    filePath = subFolder + "/" + filePath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the loader state, then the posted
                                // Runnable closes the progress dialog and shows a toast naming the
                                // track.
                                e.printStackTrace();

                                infoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACKINFO);

                                            showToast(
                                                    getString(R.string.error_loading_audio_track_info,
                                                            trackItem.title));
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(httpTaskListener);
                            infoTask = httpTask;
                            httpTask.execute(trackItem.uri);
                        }

                    }
                } else {
                    // With no pending item, the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACKINFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permissions requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                // Only a grant as the first result sets the sound, using pendingRingtoneType as
                // the list position; a denial does nothing here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSIONS_REQUEST_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request parameters
        pendingRequestCode = -1;
        // Reset for every request code, granted or not.
        pendingRingtoneType = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: an EXPANDED status triggers a new expansion, and a SAVED
        // one a reload with the one-day limit.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181764_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check age of saved playlist
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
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


    /**
     * Whether we'll be restarted immediately for config change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Important information about metadata tasks and info dialog
        if (pendingTrackItem != null) {
            // Written only while a lookup is pending, so onCreate restarts only an unfinished one.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollv = trackInfoView.findViewById(R.id.scrollview);

            if (scrollv != null) {
                // The live scroll offset is captured so that onPrepareDialog can restore it after
                // recreation.
                trackInfoScrollY = scrollv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !bindingPending) {
            // Binds with a START action and the PLAYER_TYPE extra unless a binding exists or is
            // pending; serviceConnection finishes the setup once connected.
            bindingPending = true;
            Intent playIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Register to receive changes in player state
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Radio181764.AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register to receive Ringtone status
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Radio181764.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register to receive playlist update messages
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Radio181764.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when already bound; otherwise serviceConnection does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stores the current list unless an expansion is in progress.
        if (playlistExpandable) {
            boolean playlistExpanding = Radio181764_PlaylistManager.isExpanding(this);
            if (!playlistExpanding) {
                // Save current playlist state
                savePlaylist();
            }
        }

        // Stop scanner task when backgrounded
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a binding exists or is pending, and clears bindingPending so the next
        // onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Dropping these view references makes the next updatePlaybackUi reload the title, and
        // leaves seekBar to be looked up again by the Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // Remove loading progress display
        stopRefreshAnimation();
    }

    // Handle possible palette generation
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // Color the background
        if (toolbarColor != -1) {
            // -1 means no toolbar color, so the controls keep their background.
            this.toolbarColor = toolbarColor;

            LinearLayout topControls = (LinearLayout) findViewById(R.id.music_controls);

            if (topControls != null) {
                topControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each item's cache state with the files on disk and with the player's state, in
     * the background, and redraws the list if anything changed. It reads everything through
     * activity, which must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio181764 activity;

        @Override
        protected Boolean doInBackground(Void... nothing) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run: whether cached files may be used, and whether queued
                // downloads may resume now.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Note most recently playing item, if available
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // No item counts as active unless the service plays this screen's list.
                    AudioItem activeItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int queueSize = activity.playlist.size();

                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            // Look for cached items and update caching status
                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                                // A saved item whose file is gone, or whose storage is
                                // unavailable, is marked unsaved. A DOWNLOADED but unsaved item
                                // becomes saved when its file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.path))) {
                                        // Saved file is gone: back to streaming
                                        activity.audioCacheService.setItemSaved(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Restore the saved status if the download file is still valid
                                    // Otherwise, back to stream
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State cacheState = cacheItem.state;

                                // QUEUED downloads restart only when downloads are allowed and the
                                // item is downloadable and not a stream. A PLAYING or STREAMING
                                // mark on any item other than the active one becomes STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.State.QUEUED) {
                                    // Resume queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(
                                                item.uri);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING
                                        || cacheState == CacheItem.State.STREAMING)
                                        && (!playlistIsCurrent || !isActiveItem)) {
                                    // Clear these states until matching active item found
                                    activity.audioCacheService.setItemState(fileName, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect state of currently playing item
                            if (playlistIsCurrent && isActiveItem) {
                                // The active item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused. When stopped it is skipped without setting
                                // changed.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                fileName, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                fileName, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemState(
                                            fileName, CacheItem.State.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the saved-file checks run. Saved items whose
                    // file is present, and unsaved items that are not DOWNLOADED, are skipped.
                    int queueSize = activity.playlist.size();

                    for (int i = 0; i < queueSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;

                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemSaved(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fileName, CacheItem.State.NONE);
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
        protected void onPostExecute(Boolean updated) {
            // Redraws only if the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recycler != null) {
                // Force notification of status changes
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service plays this
     * screen's list; other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receive state changes from service
        @Override
        public void onReceive(Context context, Intent intent) {
            String received = intent.getAction();

            // Updating the play/pause state only applies when we're playing the same track
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(received)) {
                String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Playing:
                        // Update displayed label in case title has not yet been set
                        updatePlaybackUi();

                        // Update play and pause buttons
                        updatePlayPauseButtons(true);

                        // Restart progress display
                        stopBlinking();

                        break;

                    case Stopped:

                        // Clear the seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Update play and pause buttons
                        updatePlayPauseButtons(false);

                        // Clear progress indication
                        stopBlinking();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Update displayed label
                        if (audioService != null) {
                            // Preparing shows the service's text and the pause button while the
                            // track loads, and resets the bar and time.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play and pause buttons
                        updatePlayPauseButtons(true);

                        // Restart progress display
                        stopBlinking();

                        // Clear the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Paused:
                        // Update play and pause buttons
                        updatePlayPauseButtons(false);

                        // Paused starts the time blink, which a later Playing or Stopped ends.
                        startBlinking();

                        break;

                    default:
                        // Nothing
                        break;
                }

                // Force track list to display state icon changes
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // Every state change redraws all rows so the state icons follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(received)) {// Change seek position
                // The extra defaults to 0 when missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(
                            TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(
                            TimeFormatter.format(progress));
                }

            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(received)) {
                // Update title display when we receive ICY meta data
                String status = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives after playback stopped is
                // blanked while a title other than no_track is displayed.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (Radio181764.this.audioService != null
                        && Radio181764.this.audioService.getState() == AudioService.PlayerState.Stopped
                        && Radio181764.this.statusText != null && !Radio181764.this.statusText.equals(
                        getString(R.string.no_track))) {
                    status = "";
                }

                setTrackTitle(status);

            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(received)) {
                // Nothing to do

            } else if ("com.AlteZo.broadcast.ERROR".equals(received)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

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
                // Ringtone set successfully
            } else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone was not set successfully
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * list, picks up the service's position, and may replace the service's list; NOT_LOADED falls
     * back to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistReplaced;

            // Loaded from storage. playlistReplaced must be decided before playlist is
            // overwritten, because isSameAs is checked against the list this screen showed until
            // now. The service's list is only swapped when it had none or was showing that same
            // list.
            if ("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service's playlist only if it has none or the same one
                playlistReplaced = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Repeat is reset to OFF, and shuffle is taken from getPlaylistMode, which at this
                // point still reads the outgoing list when no preference is stored.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio181764_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylistWithService(playlist);

                    // refreshPlaylistView may run autoplay now that a list exists.
                    refreshPlaylistView();

                    // Save playlist so we remember metadata
                    savePlaylist();

                    // Modify the active service's playlist
                    if (playlistReplaced) {
                        // playlistReplaced was computed against the previous list;
                        // syncPlaylistWithService above may already have given the service this
                        // list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // The pause blink restarts when the service is paused on this list.
                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from resources, and the
                // spinner shows until PLAYLIST_EXPANDED or an error arrives.
                expandPlaylist();

            } else if ("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the service's playlist only if it has none or the same one
                playlistReplaced = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // The same steps as the loaded case, minus savePlaylist, updatePlaybackUi and the
                // blink check; the spinner stops even when no list was delivered.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio181764_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncPlaylistWithService(playlist);

                    // We've potentially got a new playlist, so the list view needs to be reset
                    refreshPlaylistView();

                    if (playlistReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.AlteZo.Radio181764.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorState = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");

                if (errorState != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorState);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove refresh indicator on error
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
