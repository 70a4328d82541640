/*
 * Runs a radio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, and
 * drives a bound AudioService by sending it start intents for play, pause, stop, previous and
 * next. Local broadcasts from the service update the control bar, title text, elapsed time and
 * list rows. Broadcasts from Radio181778_PlaylistManager replace the shared playlist field after a
 * load or expansion, and the new playlist is handed back to the service. Long-pressing a row
 * offers track info, sharing, and setting the track as ringtone, notification or alarm sound; the
 * last three pass through a write-settings step and a storage-permission step before
 * SetRingtoneService starts. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so button taps and row gestures all end in the methods below.
 */
public class Radio181778 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {
    /**
     * Resolved in onCreate through ThemeResolver.getAppNameResId while still -1. The share actions
     * pass it to ThemeResolver.getAppName to build the fallback "listening to" text.
     */
    int themeResId = -1;

    /**
     * While a sound-setting request waits on a permission step, the first field holds the
     * context-menu group as the sound type (1 ringtone, 2 notification, 3 alarm) and the second
     * holds the row position. A value of -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * ARGB tint for the play, pause and stop icons and for the title and time text.
     * applyColorTheme replaces it with the toolbar theme's text color or with the swatch color.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarAccentColor = 0xdfffffff;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the row context menu and the share action, all starting true.
     * onContextItemSelected checks the first four again, so a disabled action does nothing even if
     * its item is selected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Playlist playlist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Blink phase of the elapsed-time view; titleBlinker flips it on every tick.
     */
    private boolean titleVisible = false;
    private static boolean unused = true;
    /**
     * Created with the activity on the main thread. Runnables posted from the track-info task
     * callbacks therefore run there and can show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * refreshList or onServiceConnected plays it once a service and playlist are both available,
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Track-info dialog contents and scroll offset. They live in fields and in the saved-state
     * bundle, so onPrepareDialog can refill dialog 2 after a configuration change.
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
     * The running info task and the item it was started for. A non-null item is saved as
     * "GettingTrackInfo", and onCreate treats its return as an interrupted fetch.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * Last text given to setTitleText. It is saved as "StatusText" and shown again in onCreate,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * needRefreshAction keeps the refresh item in the options menu and is set when the playlist is
     * expandable. progressWhenReady records that showRefreshAction ran before the menu item
     * existed, so onCreateOptionsMenu expands the item once it is created.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a launch with no saved state and without the "fromNotification" extra. It lets
     * the first ready service start track 0 once, and is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Whether the playlist comes through the manager's load and expand path rather than being
     * built directly from resource arrays; Playlist.isExpandable decides it in onCreate.
     */
    private boolean playlistExpandable;
    private AudioCacheBinding cacheBinding;
    private Radio181778.CacheSyncTask cacheSyncTask;
    /**
     * Stream uri that StreamInfoTask last rejected with code -3 or -1. isNewBadHtml compares item
     * uris with it to skip a repeated status fetch, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Dispatches the control bar and indicator buttons. Play hands the playlist to the bound
     * service and sends its play action; pause and stop only send their actions, and all three do
     * nothing without a bound service. Previous and next go through the service only when it is
     * playing this playlist; otherwise they move the playlist cursor locally. The shuffle and
     * repeat indicators step through their modes and announce the new one in a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio181778.this, audioService.getClass());
                // Play resumes from the playlist's current index, or from index 0 when there is no
                // playlist, sent as the TRACK_INDEX extra.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, Radio181778.this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, Radio181778.this, audioService.getClass());
                startService(startIntent);
            }
        } else if (viewId == R.id.prev) {
            // A local move redraws the whole list so the highlighted row follows the cursor. With
            // no playlist at all, an error toast appears instead.
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, Radio181778.this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio181778.this, R.string.error_no_playlist, 1).show();
            }
        } else if (viewId == R.id.next) {
            // Same routing as previous; a local move advances with Playlist.AdvanceMode.MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, Radio181778.this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio181778.this, R.string.error_no_playlist, 1).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // getPlaylistMode reads the stored preference first, so the toggle follows the last
            // saved choice: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // A missing playlist or unset repeat mode counts as OFF. Each tap moves one step
            // through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, the first tap on a
            // fresh playlist gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                                           ? playlist.repeatMode
                                           : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Negative positions, such as a row that is no longer bound, are ignored; any other row is
     * played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item id is the row position and each group id
     * names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. An invalid position or missing playlist yields an empty menu.
     * The ringtone item also needs hasTelephony, and the info item needs a non-null AudioItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (contextRingtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (contextNotificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (contextAlarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles row menu choices: the item id is the list position and the group picks the action.
     * An id of -1 or an unknown group goes to the superclass. Every handled group returns true,
     * even when its preconditions fail and it does nothing. Groups 11 to 19 cover downloads,
     * playback of the row and its cache record.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Playlist localPlaylist;
        Intent shareIntent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Ringtone.
                if (contextRingtoneEnabled) {
                    // Writing system sounds needs the write-settings grant first, checked with
                    // Settings.System.canWrite on API 23 and later. With the grant, the flow goes
                    // straight to the storage-permission step. Without it, the user is asked to
                    // open the settings screen, and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Notification.
                if (contextNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Alarm.
                if (contextAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (contextShareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildNowPlayingText(selectedItem);
                            // An empty result, from an item with neither title nor uri, falls back
                            // to "listening to" plus the app name.
                            if (shareText.length() == 0) {
                                shareText = ThemeResolver.getAppName(this, themeResId);
                                shareText = getString(R.string.listening_to, shareText);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before the progress dialog is shown, because
                        // onPrepareDialog for dialog 3 reads pendingTrackInfoItem to start the
                        // fetch.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play when finished.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Download-then-play applies only to downloadable items that are not live
                    // streams; any other item is skipped without a message.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps this play request from
                        // matching an earlier PendingIntent the platform still holds for an equal
                        // intent.
                        int reqCode = IdGenerator.next();
                        localPlaylist = playlist;
                        String selectedTitle = selectedItem.title;
                        // The play intent is not sent now; it is wrapped in a PendingIntent for
                        // the cache service to use after the download. It names the track index,
                        // playlist id, manager prefix and title. It also carries a second
                        // PendingIntent that asks the playlist manager to load
                        // Radio181778_playlist.json.
                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, Radio181778.this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181778_PlaylistManager.getPrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            playIntent.putExtra("com.AlteZo.extra.TITLE", selectedTitle);
                        }
                        Intent loadIntent = Radio181778_PlaylistManager.createLoadIntent(this, "Radio181778_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service. Either way the choice counts for the analytics step below.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Same routing as download-then-play, but with AUTOPLAY false and no
                        // PendingIntent to fire.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    // Reached only with a bound cache service; without one the cancel choice does
                    // nothing.
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play track.
                playTrack(position);
                trackEvent = true;
                break;
            case 16:
                // Pause the selected track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Reached only when the row is the service's current track in this same
                    // playlist. Auto-play is turned off before the pause action is sent, and the
                    // stop branch below follows the same pattern.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 17:
                // Stop the selected track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case 18:
                // Reset the cached download, releasing the player first if the track is current.
                if (audioService != null && playlist != null) {
                    // If the row is the playing track, the service is rewound before its cache
                    // progress is reset to 0. Any other row only has its progress reset, which
                    // needs the bound cache service. The list is redrawn only when one of these
                    // ran.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Without a bound cache service, the delete goes through a DELETE intent
                        // naming the uri. With one, the cache file is deleted directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play choices and the download-then-play choice reach this analytics step.
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181778_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent screens, read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets the screen up in a fixed order. The control bar and its buttons must exist before
     * applyColorTheme tints them at the end. The RecyclerView and its layout manager must exist
     * before refreshList and restoreListPosition can run. Saved state is read before the playlist
     * branch, because the restored info-dialog state decides the load age and the restored flags
     * are kept while the manager is still loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio181778_activity_title);

        // The stub is inflated with the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the layout's own root id in place, and the stub is hidden if inflation yields
        // nothing.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and may be absent from the layout,
        // so every use is null-checked.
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
        // Declares that adapter changes never alter the RecyclerView's own size, so it can skip a
        // relayout of itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeResolver.getAppNameResId(this);
        }

        // A restored pendingTrackInfoItem means a fetch was cut off by a restart. Together with a
        // showing info dialog, it makes the playlist load below use a maximum age of 0 instead of
        // a day.
        boolean taskInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" exactly as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                taskInProgress = true;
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
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true. A launch with fromNotification
        // true, or any recreation with saved state, gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // With the playlist manager idle, an expandable playlist is requested from the saved JSON
        // file. The maximum age is 86,400,000 ms (24 hours), or 0 while track info is shown or
        // being fetched, and the result arrives later through PlaylistManagerReceiver. A
        // non-expandable playlist is built right here from the four resource arrays and listed at
        // once.
        if (!Radio181778_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181778_track_types,
                    R.array.Radio181778_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = (!showingTrackInfo && !taskInProgress)
                                           ? 86400000L
                                           : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A built playlist gets a fixed key, AUTOMATIC source, the stored shuffle mode,
                // repeat OFF and this class name as owner; expandPlaylist fills its expander the
                // same way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio181778/radio_playlist_34";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Radio181778_track_files,
                        R.array.Radio181778_track_titles,
                        R.array.Radio181778_track_descriptions,
                        R.array.Radio181778_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy. Only a fresh start recomputes the expandable flags,
            // since a recreation restored them above, and an expansion in progress shows the
            // refresh action.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio181778_track_types,
                                R.array.Radio181778_track_files);
            }
            if (Radio181778_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to use the text color of the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds share text for an item and wraps it in R.string.listening_to. Example: title Song,
     * album A, artist B, no year gives "Song (A, B)", and a web uri is appended after a space.
     * With no title the uri alone is used; a null item, or one with neither title nor uri, gives an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = audioTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = audioTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Creates the two managed dialogs. Dialog 2 is the track-info alert; its inflated view is kept
     * in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog. Cancelling it cancels the running task, forgets the item and removes the dialog, so
     * the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(Radio181778.this)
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio181778.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2, it copies the trackInfo fields
     * into the view and hides the heading, rule and text of every empty field. For dialog 3, it
     * starts the fetch for pendingTrackInfoItem. Each result path then removes dialog 3 through
     * the handler and shows either dialog 2 or an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless showingTrackInfo is set. A null or empty title shows
                // the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                                  ? trackInfoTitle
                                                  : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's views are laid
                            // out. trackInfoScrollY comes from saved state, or is 0 after a fresh
                            // fetch.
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
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is copied to a final local because the callbacks below outlive this
                // call and clear pendingTrackInfoItem along the way.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // A live stream asks StreamInfoTask for its status unless its uri equals
                    // lastBadHtml; in that case dialog 2 opens at once with an empty status.
                    if (item.type.isLiveStream()) {
                        StreamInfoTask.LoadCallback streamLoadCallback =
                                new StreamInfoTask.LoadCallback() {
                                    @Override
                                    public void onLoaded(ShoutcastStatus shoutcastStatus) {
                                        Radio181778.this.showTrackInfo(item, shoutcastStatus);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // Codes -3 and -1 (not a status server) keep the url in
                                        // lastBadHtml, so it is not fetched again. onLoaded
                                        // follows with the empty status and shows the dialog.
                                        if (code == -3 || code == -1) {
                                            lastBadHtml = html;
                                        }
                                    }
                                };
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(streamLoadCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    } else {
                        // Files read tags instead: an asset through AssetInfoTask on an opened
                        // file descriptor, and anything else through HttpTrackInfoTask on the uri.
                        pendingTrackInfoItem = item;
                        TrackInfoListener localFileLoadCallback =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo) {
                                        // No tags could be read: the failure is shown.
                                        if (trackInfo == null) {
                                            onError();
                                            return;
                                        }
                                        // Tag values overwrite the item title, so a null tag title
                                        // leaves trackInfoTitle null, and dialog 2 then shows
                                        // track_has_no_title. The description comes from the item,
                                        // and the stream block and scroll offset are reset.
                                        trackInfoTitle = item.title;
                                        if (trackInfo != null) {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                        }
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        Radio181778.this.showingTrackInfo = true;
                                        if (handler != null) {
                                            // Dialog work is posted to the main-thread handler.
                                            // The progress dialog is removed, the dialog passed
                                            // into onPrepareDialog is dismissed, dialog 2 is shown
                                            // and the item's uri appears in a toast.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio181778.this.removeDialog(3);
                                                    Radio181778.this.showingTrackInfo = true;
                                                    dialog.dismiss();
                                                    Radio181778.this.showDialog(2);
                                                    Radio181778.this.showToast(item.uri);
                                                }
                                            });
                                        }
                                    }

                                    // A failed read forgets the item and replaces the progress
                                    // dialog with an error toast.
                                    public void onError() {
                                        pendingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Radio181778.this.removeDialog(3);
                                                    Toast.makeText(Radio181778.this,
                                                            R.string.error_could_not_get_selected_item,
                                                            1).show();
                                                }
                                            });
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(localFileLoadCallback);
                            trackInfoTask = infoTask;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // Example: a playlist folder "audio" and uri "song.mp3" open
                                // "audio/song.mp3". A null or empty folder opens the uri as given.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                infoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio181778.this.removeDialog(3);
                                            Radio181778.this.showTrackInfo(item, ShoutcastStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpTrackInfoTask httpTask = new HttpTrackInfoTask(localFileLoadCallback);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingTrackInfoItem = null;
                            Radio181778.this.removeDialog(3);
                            Toast.makeText(Radio181778.this,
                                    R.string.error_could_not_get_selected_item,
                                    1).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the task fields at once. Then, on the main thread, it swaps the progress dialog for
     * dialog 2, filled by applyTrackInfo, with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio181778.this.removeDialog(3);
                    Radio181778.this.applyTrackInfo(item, status);
                    Radio181778.this.trackInfoScrollY = 0;
                    Radio181778.this.showingTrackInfo = true;
                    Radio181778.this.showDialog(2);
                    Radio181778.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from an item and a stream status. A status other than the
     * ShoutcastStatus.empty() instance, compared by identity, adds the current song to the title
     * and builds a five-line stream block: online or offline (a nonzero streamStatus counts as
     * online), current and unique listeners, peak, maximum and bitrate. Otherwise only the item
     * title is used and the block is empty. Artist, album and year are always emptied, and the
     * description always comes from the item.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastStatus status) {
        String shoutcastInfo;
        if (status != null && status != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Station" and song "Tune" give "Station", two line separators,
            // then "Tune". An empty song title leaves just "Station".
            trackInfoTitle = status.getSongTitle().length() > 0
                                     ? item.title + lineSeparator + lineSeparator + status.getSongTitle()
                                     : item.title;
            shoutcastInfo = getString(status.streamStatus != 0
                                              ? R.string.metadata_status_online
                                              : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Radio181778.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player-type preference and binds the audio service once; BIND_AUTO_CREATE creates
     * the service if needed. It registers each of the three local receivers only when its field is
     * null; onStop nulls them, so each start registers fresh ones. updatePlayerUi runs last and
     * acts only if audioService is already set; onServiceConnected repeats it after binding.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode =
                PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.AlteZo.audio.action.START",
                    null,
                    Radio181778.this,
                    AudioService.class);
            bindIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }
        updatePlayerUi();
    }

    /**
     * Syncs the control bar with the service, and only when the service is playing this playlist.
     * The title is taken from the service only when trackTitleView is not cached; playTrack and
     * onStop clear that cache. A position of -1 shows "0:00". While playing, progressUpdater is
     * scheduled 1000 ms later and then keeps rescheduling itself.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition =
                        audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Returns false for a null service or playlist; otherwise Playlist.isSameAs decides.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                       (playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list scroll position and playlist state whenever the screen leaves the
        // foreground; refreshList reads the position back through restoreListPosition.
        saveListState();

        configChangeRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the pause that follows as part of a configuration change; onPause clears the flag
        // again.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable playlist returning from the stopped state, this refreshes the ad first. It
     * then re-expands if the manager's stored status is EXPANDED, or reloads the saved file with a
     * one-day maximum age if the status is SAVED. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181778_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Tears down in this order: save the playlist unless the manager is already saving, cancel the
     * cache sync, unbind, unregister every receiver, stop the blink and make the time visible
     * again. Finally it drops the cached title and seek views, so the next lookups find them
     * afresh. Unbinding also covers a bind that was requested but has not yet connected.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio181778_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // The blink restarts in onServiceConnected when the player is still paused.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled, and the pending item and service references are
        // dropped before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Precedence is the "PLAYLIST_MODE" preference, then this playlist's mode, then the service's,
     * then SEQUENTIAL. The stored string goes through ShuffleMode.valueOf, which matches what
     * setShuffleMode writes with name(); any other string would make valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen.
        if (requestCode == 50) {
            // On return from the write-settings screen with the grant, the stored type and
            // position go on to the storage-permission step. Without the grant, both are
            // forgotten.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type that requestStorageAndSetSound passed (1, 2 or 3), and
     * pendingRequestType holds the row position. Type 3 maps to sound type 4 in setSystemSound,
     * which soundTypeName calls the alarm sound. Denied or empty results do nothing, and the
     * pending pair is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, 4);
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
     * A toolbarColor of -1 means no toolbar color; any other value becomes the control bar's
     * background. bodyTextColor, which may also be -1, is passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsView =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(bodyTextColor);
    }

    /**
     * Sets accentColor and tints the controls. A color of -1 takes the primary text color of the
     * theme named by the toolbar_theme attribute, and keeps the previous accentColor when that
     * attribute resolves to 0; any other value is used as given. The same theme then derives
     * toolbarAccentColor. The icons get an SRC_IN filter, which keeps each icon's alpha and
     * replaces its color.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
                int primaryTextColor = ThemeUtils.getTextColor(toolbarContext);
                accentColor = primaryTextColor;
            }
        } else {
            accentColor = color;
        }
        toolbarAccentColor = accentColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pins share in the action bar with its icon when sharing is enabled, and removes it
     * otherwise. The refresh item is kept only when needRefreshAction is set. Its reference is
     * stored for showRefreshAction, and a request that arrived before the menu existed
     * (progressWhenReady) is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While the service is active, share text comes from it: its now-playing text unless that is
     * the no_track placeholder, followed by the uri of a remote item. Otherwise the text comes
     * from the playlist's current item through buildNowPlayingText, and an empty result falls back
     * to the app name. Shuffle items leave handled false, so the superclass also sees them; repeat
     * items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0) {
                        if (!trackTitleText.equals(getString(R.string.no_track))) {
                            nowPlayingText =
                                    getString(R.string.listening_to, trackTitleText);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += nowPlayingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(nowPlayingItem);
                }
                if (nowPlayingText.length() == 0) {
                    String radioStation = ThemeResolver.getAppName(this, themeResId);
                    nowPlayingText =
                            getString(R.string.listening_to, radioStation);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio181778.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads. The info-dialog scroll offset is read live from its
     * scroll view while the dialog is showing, so a rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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



    /**
     * Looks the time view up once and caches it; if the layout lacks it, this does nothing.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so saved state still carries the
     * latest text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Pause shows only when playing is true and the service is playing this playlist; otherwise
     * play shows. Example: with the service on another playlist, playing=true still leaves play
     * visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist cursor, then looks up the row's item through the adapter; without both
     * that item and a service, only the cursor moves. Otherwise the service gets this playlist and
     * a PLAY intent with the index, and the cached title view is dropped so updatePlayerUi reads
     * the new title. The UI refreshes now, or, if the service is not yet bound, the same intent
     * binds it and onServiceConnected refreshes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(position)
                                         : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio181778.this, audioService.getClass());
            startIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
            startService(startIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It updates the seek bar when one is cached
     * and the time text in either case, showing "0:00" for a position of -1. It stops rescheduling
     * itself once the service is no longer playing; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int seekPosition =
                                    audioService.getPosition();
                            if (seekPosition != -1) {
                                seekBar.setProgress(seekPosition);
                                setTimeText(TimeFormatter.format(seekPosition));
                            } else {
                                seekBar.setProgress(seekPosition);
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(this, 1000);
                            }
                        } else {
                            int seekPosition =
                                    audioService.getPosition();
                            if (seekPosition != -1) {
                                setTimeText(TimeFormatter.format(seekPosition));
                            } else {
                                setTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                timeCurrentView.postDelayed(this, 1000);
                            }
                        }
                    }
                }
            };


    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu does the expansion.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action and cancels any deferred expand request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Restores visibility only when both the blinker and the time view exist, since a blink tick
     * may have left the view invisible.
     */
    private void stopTimeBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Looks the seek bar up once, then resets it and the time text to zero.
     */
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
     * Returns false for a null or empty path or an unbound cache service; otherwise it checks for
     * a file at the path the cache service maps to.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Puts the playlist in the manager's static current-playlist slot, then starts the manager's
     * SAVE action for Radio181778_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.AlteZo.Radio181778.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio181778_PlaylistManager.class);
        saveIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181778_playlist.json");
        Radio181778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts the manager's LOAD for the same JSON file with the given maximum age.
     * PlaylistManagerReceiver takes PLAYLIST_LOADED as the new playlist and answers
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent =
                new Intent("com.AlteZo.Radio181778.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio181778_PlaylistManager.class);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181778_playlist.json");
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with a Playlist built from expander settings, using the same key, source,
     * modes and owner as onCreate. It passes the four resource array ids and the file name, and
     * asks the manager to save after expanding. The refresh action stays shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent loadIntent =
                new Intent("com.AlteZo.Radio181778.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio181778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181778/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio181778_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181778_track_files);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181778_track_titles);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181778_track_descriptions);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181778_track_types);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181778_playlist.json");
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri is never new, so it never
     * starts a status fetch.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist object, and persists it
     * under "PLAYLIST_MODE" with a synchronous commit. The toast appears only for a non-empty
     * message; the menu path passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat, stored under "REPEAT_MODE". The service receives the mode through
     * its setter, and the playlist through its field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved position. With a service set, it may auto-play: an explicit AutoPlayTrack first,
     * otherwise track 0 on a fresh launch. Without a service, both auto-play flags survive for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio181778));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                boolean startNewItem = false;
                if (autoPlayTrack >= 0) {
                    Playlist currentPlaylist =
                            audioService.getPlaylist();
                    boolean newPlaylist = playlist.isSameAs(currentPlaylist);
                    // Playback starts only when the service is stopped, or paused on a different
                    // playlist. Example: paused on this same playlist makes newPlaylist true, so
                    // nothing starts; paused on another playlist starts the track.
                    if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
                        startNewItem = true;
                    }
                    if (startNewItem) {
                        int trackIndex = autoPlayTrack;
                        playTrack(trackIndex);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayOnStart) {
                    Playlist currentPlaylist =
                            audioService.getPlaylist();
                    boolean newPlaylist = playlist.isSameAs(currentPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
                        startNewItem = true;
                    }
                    if (startNewItem) {
                        playTrack(0);
                    }
                } else {
                    // With neither auto-play request pending, there is nothing to start or clear.
                    return;
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes. It is separate from the activity's
     * own preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). It also stores
     * the playlist's player-state name and current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty text shows nothing. The shared toast is created once with the short duration
     * (0), and later calls only replace its text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Second permission step. It stores the type and position, then branches. If
     * WRITE_EXTERNAL_STORAGE is already granted, it calls setSystemSound at once (type 3 becomes
     * sound type 4) and clears the pair. If the platform asks for a rationale, a confirm dialog
     * asks first, and OK requests the permission with the pending type as request code. Otherwise
     * it requests directly; onRequestPermissionsResult finishes the flow.
     */
    private void requestStorageAndSetSound(final int type, final int item) {
        pendingRequestCode = type;
        pendingRequestType = item;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted =
                (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio181778.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSystemSound(item, 1);
                    break;
                case 2:
                    setSystemSound(item, 2);
                    break;
                case 3:
                    setSystemSound(item, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * First permission step. After confirmation, it opens the system screen for changing system
     * settings for this app's package under request code 50. Declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {
        pendingRequestCode = type;
        pendingRequestType = item;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(
                                        settingsIntent,
                                        50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The arguments are the row position, then the sound type (1, 2 or 4). Checks run in order:
     * external storage mounted, playlist present, valid index, not a live stream, and a phone
     * radio for ringtones. Each failure shows a toast, naming the sound type where relevant. On
     * success, SetRingtoneService starts with the item, the playlist folder and the type.
     */
    private void setSystemSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio181778.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    1).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex( position ) ) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(Radio181778.this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(type)),
                            1).show();
                    return;
                }
                if (!hasTelephony() && type == 1) {
                    Toast.makeText(Radio181778.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            1).show();
                    return;
                }
                Intent setRingtone = new Intent(Radio181778.this, SetRingtoneService.class);
                setRingtone.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setRingtone.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtone);
            } else {
                Toast.makeText(Radio181778.this,
                        R.string.error_could_not_get_selected_item,
                        1).show();
            }
        } else {
            Toast.makeText(Radio181778.this,
                    R.string.error_no_playlist,
                    1).show();
        }
    }

    /**
     * Only 1, 2 and 4 have names, and every setSystemSound call in this file passes one of them.
     * Any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Mirrors service broadcasts in the UI, ignoring them all while the service is not playing
     * this playlist. STATE_CHANGED sets buttons, blink and progress for each state and redraws the
     * rows. POSITION_CHANGED updates the time and seek bar, and NOW_PLAYING_TEXT_CHANGED sets the
     * title. ERROR puts its message in the title, and TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {

                String playerStateStr = intent.getStringExtra( "com.AlteZo.extra.STATE" );
                intent.getIntExtra( "com.AlteZo.extra.PLAYER_TYPE", 0 );
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf( playerStateStr );
                switch ( playerState ) {

                    // A preparing track already shows the pause button, and its time restarts at
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Example: after a stop the title is blanked, unless it already reads
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // A pause starts the elapsed-time blink, which Preparing, Stopped and Playing
                    // all stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's shown state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra( "com.AlteZo.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setTimeText( TimeFormatter.format( seekPosition ) );
                } else {
                    int seekPosition = intent.getIntExtra( "com.AlteZo.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format( seekPosition ) );
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String titleText = intent.getStringExtra( "com.AlteZo.extra.NOW_PLAYING_TEXT" );
                // Example: empty text shows no_track. Non-empty text that arrives while the
                // service is stopped, with the title showing something other than no_track,
                // becomes an empty title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTitleText(titleText);
            } else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.AlteZo.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra( "com.AlteZo.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTitleText( errorMessage );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( !"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.AlteZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist with
     * repeat OFF and the stored shuffle mode, sync it with the service and relist it. The service
     * receives it too when the service had no playlist or the same one. LOADED also saves the
     * playlist and refreshes the control bar, NOT_LOADED starts an expansion, EXPANDED and an
     * ERROR_EXPANDING status hide the refresh action, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ( "com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Decided before the playlist field is replaced, so it compares the service with
                // the list shown until now.
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio181778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupFromManager();
                    refreshList();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState =
                                audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            // Paused playback resumes the blink that onStop stopped.
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null
                                         || audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio181778_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setupFromManager();
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!"com.AlteZo.Radio181778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.AlteZo.Radio181778.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

        /**
         * Aligns the new playlist with what the service is playing, then hands it over. When the
         * service's playlist is isSameAs the new one but not isEqualTo it, the current index is
         * carried over and the player state is copied. When the service's playlist is a different
         * list, the method returns without handing over. With no service playlist, the new one is
         * handed over unchanged.
         */
        private void setupFromManager() {
            Playlist loadedPlaylist = playlist;
            if (audioService == null || loadedPlaylist == null) {
                return;
            }
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.init();
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept while it still points at the
                    // service's current item. Otherwise the item is searched in the new list by
                    // identity, then by uri. Example: the service list reports -1 while playing X,
                    // and X sits at 2 in the new list, so the new list's index becomes 2; an
                    // unmatched item leaves the index as it was.
                    int currentTrack = playingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrack),
                                       audioService.getCurrentItem())) {
                        AudioItem serviceCurrentItem =
                                audioService.getCurrentItem();
                        if (serviceCurrentItem != null) {
                            currentTrack =
                                    loadedPlaylist.indexOf(serviceCurrentItem);
                            if (currentTrack == -1) {
                                currentTrack =
                                        loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex( currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connect, it takes the service, refreshes the bar and resumes the blink for a paused
     * player, then reconciles playlists. An empty service gets this playlist. A service holding
     * the same list replaces this playlist with the service's own instance, which the adapter also
     * receives, so both share one cursor and state. Pending auto-play runs last; disconnect only
     * clears serviceBound, and audioService keeps its reference.
     */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                    serviceBound = true;

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState =
                                audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            startTimeBlink();
                        }
                    }

                    if (playlist != null && audioService != null) {

                        Playlist currentPlaylist = audioService.getPlaylist();

                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        } else {
                            if (playlist.isSameAs(currentPlaylist)) {
                                playlist = currentPlaylist;
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                                if (audioListAdapter != null) {
                                    audioListAdapter.setPlaylist( currentPlaylist );
                                }
                            }
                        }
                        if (autoPlayTrack >= 0) {
                            int trackIndex = autoPlayTrack;
                            playTrack( trackIndex );
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        } else if (autoPlayOnStart) {
                            // Auto-play never interrupts playback, as in refreshList.
                            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                                playTrack(0);
                            }
                            autoPlayOnStart = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                    serviceBound = false;
                }
            };

    /**
     * On connect, it keeps the cache service, points it at "audio_cache.dat" and merges
     * "Radio181778_cache.dat" into it. Disconnect clears the bound flag and cacheBinding.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheServiceBound = true;

                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.loadAndMerge("Radio181778_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                    cacheServiceBound = false;
                    cacheBinding = null;
                }
            };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer titleBlinker =
            new BlinkTimer( new Runnable() {
                @Override
                public void run() {
                    // Example: titleVisible starts false, so the first tick hides the time and
                    // sets the flag true, the second tick shows the time, and so on.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reconciles cache records with files on disk and with the player, off the main thread. It
     * returns whether anything changed, so onPostExecute can redraw the list. The activity field
     * must be assigned before execute, because doInBackground reaches the playlist and services
     * through it. The loop checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Radio181778 activity;

        @Override
        final protected Object
        doInBackground(Void... params) {

            boolean changedPlaylist = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once per run; with caching disallowed, every saved or downloaded file
                // counts as unavailable.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The comparison target is the service's current item when it plays this
                    // playlist, and AudioItem.empty() otherwise.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                                                  : AudioItem.empty();
                    int playlistLength = activity.playlist.size( );
                    for ( int i = 0; i < playlistLength; i++ ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached( audioUri )) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( audioUri );
                                // A saved entry whose file is unavailable becomes unsaved. A
                                // finished download becomes saved if its file exists, and reverts
                                // to NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean fileAvailable = cacheEnabled && activity.cacheFileExists( cacheItem.path );
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemSaved(audioUri, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileAvailable = cacheEnabled && activity.cacheFileExists( cacheItem.path );
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemSaved(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState( audioUri, CacheItem.State.NONE );
                                    }
                                    changedPlaylist = true;
                                }
                                CacheItem.State cacheState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on anything but the service's current
                                // track becomes STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
                                    if (!playingThisPlaylist || !currentTrack) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.State.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched otherwise.
                            if (playingThisPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.State.PLAYING);
                                    }
                                    changedPlaylist = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.State.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service, only the file checks run; queue and playback marks are
                    // left as they are.
                    int playlistLength = activity.playlist.size( );
                    for ( int i = 0; i < playlistLength; i++ ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.isCached( audioUri )) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( audioUri );
                                if (cacheItem.saved) {
                                    boolean fileAvailable = cacheEnabled && activity.cacheFileExists( cacheItem.path );
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemSaved(audioUri, false);
                                        changedPlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileAvailable = cacheEnabled && activity.cacheFileExists( cacheItem.path );
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemSaved(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState( audioUri, CacheItem.State.NONE );
                                    }
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                }
            }
            return changedPlaylist;
        }

        @Override
        final protected void
        onPostExecute(Object result) {
            Boolean changedPlaylist = (Boolean) result;
            // A cancelled task skips the redraw, and a changed result redraws only if the list
            // view still exists.
            if (!isCancelled()) {
                if (changedPlaylist && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void
        onCancelled() {
        }
    }

    /**
     * A static helper shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

}
