/*
 * Drives a radio screen that lists a playlist of tracks and streams, controls playback through a
 * bound AudioService, and reflects the service's state in play/pause buttons, a time readout and a
 * blinking pause indicator. onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both. Service state arrives through the connection callback and
 * through broadcasts, while user commands go out as intents started on the service. The playlist
 * is either built from static resource arrays or loaded and expanded by
 * Radio181771_PlaylistManager, which hands results back through its current-playlist slot and a
 * broadcast. Context menus add track info dialogs, ringtone setting behind Write Settings and
 * storage permissions, sharing, and cache downloads.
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
 * Serves as the click listener for its own transport buttons. It is also the item click and item
 * context menu listener for the AudioListAdapter that refreshPlaylistView creates, which is why it
 * passes itself to that adapter three times.
 */
public class Radio181771 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    private static boolean
            sFirstLaunch = true;

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it with the string "material".
     */
    private static AndromoActivity.AndromoHelper
            parentReachabilityChecker = new AndromoActivity.AndromoHelper();

    /**
     * Holds the last text passed to setTrackTitle, including the no_track placeholder. It is saved
     * under StatusText. AudioServiceReceiver compares it against no_track to decide whether a stop
     * or a new text should blank the title.
     */
    private String
            statusText;

    protected RecyclerView
            recyclerView;

    protected LinearLayoutManager
            layoutManager;

    /**
     * Assigned only by the lookup in clearProgressUi and cleared in onStop. Progress code must
     * therefore handle null and fall back to updating the time readout alone.
     */
    private SeekBar
            seekBar;

    /**
     * Both views are looked up lazily by setTimeText and setTrackTitle. trackTitleView is reset to
     * null in onStop and playTrack, so the next title update finds the view again.
     */
    private TextView
            timeCurrentView,
            trackTitleView;

    private ImageButton
            playButton,
            pauseButton,
            stopButton;

    /**
     * True while the Track Info dialog (id 2) is open. It is set when a result is shown, cleared
     * by the dialog's OK and cancel handlers, and saved across recreation.
     */
    boolean
            showingTrackInfo;

    private View
            trackInfoView;

    /**
     * Vertical scroll offset of the Track Info dialog's scroll view. onSaveInstanceState captures
     * it and onPrepareDialog reapplies it; every freshly loaded track resets it to 0.
     */
    int
            trackInfoScrollY;

    /**
     * Texts shown by the Track Info dialog. A null or empty value hides the matching heading,
     * divider line and text view; the title instead falls back to a placeholder string.
     */
    String
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Item whose information the progress dialog (id 3) is fetching; non-null means a fetch is
     * pending. For that reason onCreate treats a restored item as track info in progress.
     */
    AudioItem
            gettingTrackItem;

    /**
     * Holds the URL recorded when a stream info fetch fails with code -3 or -1. isNewBadHtml
     * compares against it so the same stream URL is not queried again. It is persisted under the
     * key LastBad7Html.
     */
    volatile String
            lastBadHtml;

    /**
     * List shown in the recycler. After onServiceConnected adopts the service's list, this can be
     * the same object the service plays, so mode changes can reach both through either reference.
     */
    private Playlist
            playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType
            streamType = PlayerType.STREAM;

    /**
     * Both use -1 for none. pendingTrackIndex is the row a ringtone action is waiting on.
     * autoPlayTrackIndex comes from the launch intent's AutoPlayTrack extra and is dropped after
     * one playback attempt.
     */
    private int
            pendingTrackIndex = -1,
            autoPlayTrackIndex = -1;

    /**
     * iconColor tints the transport buttons and texts in applyThemeColor. It keeps its initial
     * value when no toolbar theme resolves, and accentColor is derived from it there.
     */
    private int
            toolbarColor,
            iconColor = -536870913,
            accentColor = -536870913;

    /**
     * autoPlayPending asks for track 0 on a fresh launch that did not come from a notification.
     * serviceBindRequested stops onStart from binding twice while a bind is pending.
     * startProgressWhenReady defers the refresh animation until the options menu exists, and
     * needRefreshAction keeps the refresh menu item. The Allowed flags gate context menu entries
     * and sharing, and titleVisible is the blink phase.
     */
    private boolean
            autoPlayPending,
            serviceBound = false,
            serviceBindRequested = false,
            playlistExpandable,
            retainingConfig,
            startProgressWhenReady,
            needRefreshAction,
            ringtoneAllowed = true,
            notificationAllowed = true,
            alarmAllowed = true,
            shareAllowed = true,
            shareMenuAllowed = true,
            cacheServiceBound,
            titleVisible = false;

    /**
     * Null until the options menu exists, or when the refresh item was removed. In that case
     * startRefreshAnimation defers its work through startProgressWhenReady.
     */
    private MenuItem
            refreshMenuItem;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it keeps its
     * value across onStop's unbind. Nearly every user of it checks for null first.
     */
    private AudioService
            audioService;

    /**
     * Set when audioCacheConnection connects. Without it, the context menu actions send AudioCache
     * intents to the cache service instead of calling it directly.
     */
    private AudioCacheService
            audioCacheService;

    private AudioCacheBinding
            cacheSyncTask;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, then
     * unregistered and set to null in onStop, so a null field means not registered.
     */
    private SetRingtoneReceiver
            setRingtoneReceiver;

    private AudioServiceReceiver
            audioServiceReceiver;

    private PlaylistManagerReceiver
            playlistManagerReceiver;

    /**
     * Cancelled and set to null in onStop.
     */
    private Radio181771.CacheSyncTask
            trackInfoTask;

    /**
     * The running info fetch behind the progress dialog. It is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask
            trackInfoLoader;

    /**
     * Ringtone action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * matching the context menu groups and the permission request codes; -1 means none.
     */
    private int
            pendingRingtoneType = -1;

    /**
     * A single Toast reused by showToast, so repeated mode changes replace its text instead of
     * queuing new toasts.
     */
    private Toast
            toast = null;

    /**
     * Created with the activity, so it posts to the thread that constructed it. The track info
     * callbacks use it to run their dialog changes there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int
            displayRotation = -1;

    /**
     * Resource id passed to ThemeResolver.getAppName when sharing falls back to the app name. -1
     * marks it as not yet resolved in onCreate.
     */
    int
            defaultIconResId = -1;

    /**
     * Obtained at the start of onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * Receives the AudioService binder, whose serviceReference yields the service. Later steps
     * test audioService again because that reference can be null.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI refresh runs before the playlists are reconciled, so it reflects whatever
            // list the service already holds.
            updatePlaybackUi();

            // A service already paused on this list gets the blinking time readout right away.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }

            // Reuse the service's playlist if it matches ours; otherwise hand ours to the service.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // Three cases. If the service holds a non-empty list the same as ours, its
                // instance replaces ours in the field and the adapter. If it holds a different
                // non-empty list, each side keeps its own. If it holds none or an empty one, it
                // receives ours.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Player type 3 and autoplay off are applied whenever this class hands a
                        // list to the service or adopts the service's list.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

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

                // Start playing if requested (from the launch intent or autoplay), only when the
                // service is stopped, or paused on another list, as in refreshPlaylistView.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested index takes precedence over the generic autoplay of track 0. Both
                // requests are dropped after this attempt even when autoPlayAllowed is false, so
                // they never fire later.
                if (autoPlayTrackIndex >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayAllowed) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * When bound, calls setCurrentFile with audio_cache.dat and then loadAndMerge with
     * Radio181771_cache.dat on the cache service.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181771_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache binding is forgotten together with the bound flag.
            cacheSyncTask = null;
        }
    };

    /**
     * Each tick flips the time readout between visible and invisible, with titleVisible holding
     * the phase. Starting from false, the first tick hides the readout and the second shows it
     * again.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                        @Override
                        public final void run() {
                            if (timeCurrentView != null) {
                                timeCurrentView.setVisibility(
                                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                                titleVisible = !titleVisible;
                            }
                        }
                    }
            );

    // Lightweight refresh of the track title, time readout and play/pause buttons.
    // Requires: resources of the activity are loaded
    private void updatePlaybackUi() {
        // Leaves the controls untouched unless the service is bound and holds this activity's
        // playlist.
        if ((audioService == null) || (isPlayingCurrentPlaylist() == false)) {
            return;
        }

        if (audioService.isActive()) {
            // Set track title only if the title view has not been set up yet
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set the progress
            int currentPosition = audioService.getPosition();

            // A position of -1 means none yet and is shown as 0:00.
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }

            // Start periodic position updates if needed
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                // Starts the once-a-second progressUpdater chain, which reposts itself while the
                // service keeps playing.
                final int delay = 1000;  // Once a second

                timeCurrentView.postDelayed(progressUpdater, delay);
            }
        } else {
            // Track is not loaded
            setTimeText("0:00");
        }

        // Runs after both branches, so a loaded but paused track shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Requires: UI thread
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)".
        // With isRemote, the URI follows after a space. With no title the URI alone is used,
        // and with neither the text is empty. The result is always wrapped in the listening_to
        // string.
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum =
                        ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist =
                        ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear =
                        ((trackYear != null) && (trackYear.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    // The parts join with ", " in album, artist, year order. For example, no
                    // album, artist "Band" and year "2001" give "Song (Band, 2001)".
                    if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasArtist) {
                            trackTitle += ", " + trackArtist;

                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                String trackUrl = item.uri;

                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Even an empty text is wrapped. The share action in onContextItemSelected relies on this
        // when it compares against listening_to with an empty argument.
        String text = getString(R.string.listening_to, nowPlayingText);
        return text;
    }

    // Updates the position of the time slider and readout.
    // Requires: resources of the activity are loaded
    private final Runnable progressUpdater = new Runnable() {
        // Reposts itself on the seek bar, or on the time readout when there is no seek bar, only
        // while isPlaying holds. A pause or stop therefore ends the chain until updatePlaybackUi
        // starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);

                        setTimeText("0:00");
                    }

                    // Continue periodic position updates while playing
                    if (audioService.isPlaying()) {
                        final int delay = 1000;  // Once a second

                        seekBar.postDelayed(this, delay);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final int delay = 1000;  // Once a second

                        timeCurrentView.postDelayed(this, delay);
                    }
                }
            }
        }
    };

    // Brings the cache state of the playlist's items in line with the files
    // on disk and with the player state
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be assigned before execute, because every step of doInBackground reads the
         * activity's playlist and services through it.
         */
        Radio181771
                activity;

        // WARNING: Runs in a worker thread!
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache item changes; onPostExecute turns that into a full list
            // refresh.
            boolean itemStateChanged = false;
            Playlist p = activity.playlist;

            if ((p != null) && (activity.audioCacheService != null)) {
                // Cache read and write permission are sampled once per run from NetworkState, so a
                // change during the run takes effect only on the next run.
                boolean cacheRead = NetworkState.isCacheAllowed();
                boolean cacheWrite = NetworkState.isDownloadAllowed();
                AudioItem audioItem;
                AudioItem playingItem;

                // With a service bound, items are also matched against what is playing; without
                // one, only file existence is checked.
                if (activity.audioService != null) {
                    // playingNow is true only when the service holds this same list. playingItem
                    // matters only together with playingNow, so when another list plays, no item
                    // here gets a playback state.
                    boolean playingNow = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    playingItem = playingNow ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is tested before each item, so a cancel ends the loop between
                    // items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            if (activity.audioCacheService.isCached(trackUrl)) {
                                // Cache item was found, so make sure that the
                                // file still exists
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                                // A saved item whose file is gone, or whose cache may not be read,
                                // loses its saved flag.
                                if (cacheItem.saved) {  // Saved item
                                    if (!(cacheRead && activity.cacheFileExists(cacheItem.path))) {
                                        // Reset downloaded state for saved item
                                        activity.audioCacheService.setItemSaved(trackUrl, false);
                                        itemStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheRead && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.State.NONE);
                                    }

                                    itemStateChanged = true;
                                }

                                // itemState comes from the CacheItem fetched above, then picks one
                                // action. QUEUED starts a download. PLAYING or STREAMING on an
                                // item that is not the service's current item of this list becomes
                                // STOPPED: for example, item B marked STREAMING becomes STOPPED
                                // while the service plays item C or another list.
                                CacheItem.State itemState = cacheItem.state;

                                // A queued item starts downloading only when downloads are
                                // allowed, and only if it is downloadable and not a live stream;
                                // this code leaves other queued items as they are.
                                if (cacheWrite && (itemState == CacheItem.State.QUEUED)) {
                                    // Item was queued for download, so start it
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((itemState == CacheItem.State.PLAYING) ||
                                        (itemState == CacheItem.State.STREAMING)) &&
                                        (!playingNow || !isPlayingItem)) {
                                    // Item is not the current one, so change state
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.State.STOPPED);
                                    itemStateChanged = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other player state, continue skips
                            // it without marking a change.
                            if (playingNow && isPlayingItem) {
                                // We are playing this item so set its playback state
                                CacheItem.State cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.State.STREAMING;
                                    } else {
                                        cacheState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.State.PAUSED;
                                }

                                activity.audioCacheService.setItemState(trackUrl, cacheState);
                                itemStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Not playing anything now
                    int trackCount = activity.playlist.size();

                    // No item is playing here, so only saved and downloaded items are checked
                    // against their files, using the same rules as the branch above.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;

                            if (activity.audioCacheService.isCached(trackUrl)) {
                                // Cache item was found, so make sure that the
                                // file still exists
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                                if (cacheItem.saved) {  // Saved item
                                    if (cacheRead && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }

                                    // Reset downloaded state for saved item
                                    activity.audioCacheService.setItemSaved(trackUrl, false);
                                } else {  // Non-saved item
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheRead && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setItemSaved(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.State.NONE);
                                    }
                                }

                                itemStateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return itemStateChanged;
        }

        // WARNING: Runs on the UI thread!
        @Override
        protected final void onCancelled() {
        }

        // WARNING: Runs on the UI thread!
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so this cast never sees null.
            Boolean itemStateChanged = (Boolean) result;

            // The whole adapter is refreshed because the task does not record which rows changed.
            if (!isCancelled() && itemStateChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Returns the name used for analytics events
    // Requires: nothing
    private static String getEventName() {
        // Example: "Radio".toLowerCase() is "radio", so the name is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the string "material".
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returns the activity's class names contained in the application's resources
    // Requires: nothing
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181771_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, in which onCreate then finds the music_controls stub, the recycler
        // and the buttons.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Requires: resources of the app are loaded
    @Override
    public void onActivityResult(int
                                         requestCode,
                                 int resultCode,
                                 Intent
                                         data) {
        // Request code 50 is the one showWriteSettingsRationale uses for the system Write Settings
        // screen. The result code is ignored, and the permission is checked directly instead.
        if (requestCode == 50) {
            // Returned from the Write Settings screen
            if (canWriteSettings()) {
                // Both pending values must still be set. Resuming moves on to the storage
                // permission step with the same ringtone type and row.
                if ((pendingRingtoneType != -1) &&
                        (pendingTrackIndex != -1)) {
                    // Resume the setting of the ringtone
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission still missing: the pending ringtone action is dropped.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, including request code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Requires: nothing
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Requires: resources of the app are loaded
    @Override
    public void onClick(View
                                view) {
        // A null view does nothing; each branch below matches one control id.
        if (view != null) {
            int
                    id = view.getId();

            if (id == R.id.play) {
                // Play hands this activity's list to the service first, so it starts this list
                // even when the service was playing another one.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the list's current index, or 0 when there is no list.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics names; no event is sent from here
                    String trackEvent = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // they just move the list's selection and redraw the rows, without starting
                // playback.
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
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, and any other value, including
                // null, becomes SEQUENTIAL; each change shows a toast.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or a null mode counts as OFF. The cycle runs OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, and setRepeatMode persists and announces each step.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));

                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));

                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Requires: resources of the app are loaded
    @Override
    public void onCreate(Bundle
                                 savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181771_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already set, then wired to onClick; buttons missing
        // from the layout are skipped.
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

        // The recycler must exist in audio_main: it is used here and in playTrack without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance.
        if (defaultIconResId == -1) {
            defaultIconResId = ThemeResolver.getAppNameResId(this);
        }

        boolean gettingTrackInfo;

        // A restored track info dialog, or a restored pending fetch, both count as track info in
        // progress, which later selects a playlist max age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");

            // A restored status text is shown at once, before the service has reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // AutoPlayTrack selects a row to play once the service and the list are ready;
        // fromNotification suppresses the generic autoplay.
        if (intent != null) {
            autoPlayTrackIndex =
                    intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch from the launcher gives true. A launch from the notification, or
        // any recreation with saved state, gives false.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // Create a new playlist
        if (!Radio181771_PlaylistManager.isLoading(this)) {
            // Unless the playlist manager is already loading, expandability is checked against the
            // track types and files arrays. An expandable list is loaded through the manager, and
            // otherwise the list is built here from the static arrays.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio181771_track_types,
                            R.array.Radio181771_track_files);

            if (playlistExpandable) {
                // Tell the Playlist Manager to load the playlist
                needRefreshAction = true;

                // 0 is sent while track info is showing or being fetched, and a one-day age
                // otherwise.
                long maxAgeMilliseconds = 0;

                if ((showingTrackInfo == false) && (gettingTrackInfo == false)) {
                    // Request a playlist reload if the existing version is stale
                    maxAgeMilliseconds = 86400000;  // 1 day
                }

                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            } else {
                // Create playlist from static arrays
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                // The key and owner class name identify this list; expandPlaylist builds its
                // expander with the same key.
                pe.key = "Radio181771/radio_playlist_0";
                pe = pe.withResources(this,
                        R.array.Radio181771_track_files,
                        R.array.Radio181771_track_titles,
                        R.array.Radio181771_track_descriptions,
                        R.array.Radio181771_track_types);

                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so
                // resolvePlaylistMode yields SEQUENTIAL. Repeat always starts at OFF.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                pe.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                pe.repeatMode = repeatMode;

                String className = getClass().getName();

                pe.ownerClassName = className;
                playlist = pe.build();

                // Sets up the adapter now. Autoplay waits because the service is not bound before
                // onStart, and onServiceConnected handles it.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes whether the list is expandable; after recreation the
            // restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio181771_track_types,
                                R.array.Radio181771_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the refresh animation is requested. Without a menu yet,
            // the request waits in startProgressWhenReady.
            if (Radio181771_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content Ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the icon color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int
                                            id) {
        Dialog dialog = null;

        // Dialog 2 shows track information and dialog 3 the progress while it loads; any other id
        // goes to the base class.
        switch (id) {
            case 2: {
                // Track Information dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                View viewToLayout = null;
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, (android.view.ViewGroup) viewToLayout);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        // OK and cancel both clear showingTrackInfo. That flag
                                        // gates the refill in onPrepareDialog and the scroll
                                        // capture in onSaveInstanceState.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                break;
            }

            case 3: {
                // Hour Glass dialog
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog. The next
                        // showDialog(3) then creates it again, and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Requires: resources of the app are loaded
    @Override
    public boolean onCreateOptionsMenu(Menu
                                               menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResource = R.menu.radio_list_options_menu;

        inflater.inflate(menuResource, menu);

        // When sharing is allowed, the share item is pinned to the action bar with the share icon;
        // otherwise it is removed.
        if (shareMenuAllowed) {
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

        final boolean fillTitle = false;

        // The refresh item is kept only when the playlist can be refreshed. An animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // fillTitle false is passed on to the base class's menu handling.
        return super.onCreateOptionsMenu(inflater, menu, fillTitle);
    }

    // Requires: nothing
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Requires: nothing
    @Override
    public void onDestroy() {
        // Cancels any running info fetch. audioService is released here, not on the unbind in
        // onStop.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Requires: resources of the activity are loaded
    @Override
    public boolean onOptionsItemSelected(MenuItem
                                                 item) {
        boolean itemHandled = false;
        final int id = item.getItemId();

        switch (id) {

            // This action always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;

                break;
            }

            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();

                // Analytics names; no event is sent from here
                String trackEvent = getEventName();
                String screenName = getActivityTitleForAnalytics();
                itemHandled = true;

                break;
            }

            // Repeat choices from the menu apply without a toast, because null is passed as the
            // message. They do nothing when there is no list.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }

                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // Sharing prefers the service's now-playing text, except for the no_track
                // placeholder, and appends the item's URI when isRemote allows. Otherwise
                // the playlist's current item is used, and the app name is the last fallback.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is skipped, so a service without a real title does
                    // not share that text.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (trackTitle.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if ((item1 != null) && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: a service with an empty title and a non-remote item leaves the text
                // empty, so listening_to with the app name is shared instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ThemeResolver.getAppName(this, defaultIconResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                itemHandled = true;

                break;
            }

            // Shuffle menu items apply the mode without a toast but leave itemHandled false. The
            // base class therefore also receives the item, and its result is returned.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlaylistMode(shuffleMode, null);

                itemHandled = false;

                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);

                itemHandled = false;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                itemHandled = true;

                break;
            }
        }

        boolean handled = true;

        if (itemHandled == false) {
            // Pass all unhandled events to the base class
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Requires: nothing
    @Override
    public void onPause() {
        super.onPause();

        // Each pause stores the list position and player state in this activity's preferences.
        // retainingConfig is cleared; only onRetainCustomNonConfigurationInstance sets it again.
        saveListState();
        retainingConfig = false;
    }

    // Updates the view to reflect the latest state
    // Requires: resources of the activity are loaded
    @Override
    protected void onPrepareDialog(int
                                           id,
                                   Dialog
                                           dialog) {
        // Runs on every showDialog call, so dialog 2 is refilled from the trackInfo fields and
        // dialog 3 starts a new fetch each time it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Track Info dialog
                if (showingTrackInfo && (trackInfoView != null)) {
                    // The title is always shown. Each other section shows its heading, divider and
                    // text only when its field is non-empty, and hides all three otherwise.
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        titleTextView.setText(titleText);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll restore sits in the description branch, so a track
                            // without a description keeps the scroll view's current position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case 3: {
                // Hour Glass dialog
                final AudioItem item = gettingTrackItem;

                // item is a final copy, so the callbacks below keep it after gettingTrackItem is
                // cleared. Without a pending item, the code after this block removes the dialog.
                if (item != null) {
                    // A live stream queries stream status unless its URL is the recorded bad one;
                    // a recorded URL goes straight to showing the item's own information.
                    if (item.type.isLiveStream()) {
                        // Stream
                        if (this.isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;
                            // On success the item is shown together with its Shoutcast status.
                            StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastStatus status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(String error, int code) {
                                    // Only codes -3 and -1 keep the URL in lastBadHtml.
                                    if (code == -3 || code == -1) lastBadHtml = error;
                                }
                            };

                            // This will invoke the callback when done
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            // Kept in trackInfoLoader, so cancelling dialog 3 or destroying the
                            // activity can cancel it.
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }

                        // Show the information we already have
                        showTrackInfo(item, ShoutcastStatus.empty());
                        return;
                    }

                    // Non-stream
                    gettingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            // Without tags artist, album and year are empty.
                            final String title = tags != null ? tags.title : null;
                            final String album = tags != null ? tags.album : "";
                            final String artist = tags != null ? tags.artist : "";
                            final String year = tags != null ? tags.year : "";
                            // The shared references are cleared right away, while the dialog swap
                            // runs through mainHandler.
                            trackInfoLoader = null;
                            gettingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty tag title falls back to the item's title; the
                                        // Shoutcast section is left blank for non-stream items.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // An asset is opened from the app's assets as a file descriptor, relative to
                    // the playlist folder when one is set.
                    if (item.isAsset()) {
                        // Asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetInfoTask;

                        try {
                            String assetFileName = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            String assetPath;

                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                assetPath = assetFolder + "/" + assetFileName;
                            } else {
                                assetPath = assetFileName;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Show what is known about the track without its metadata
                                        removeDialog(3);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }

                            return;
                        }
                    }

                    // Non-asset
                    HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(callback);
                    // Any item that is neither a live stream nor an asset goes to
                    // HttpTrackInfoTask with its URI.
                    trackInfoLoader = httpTrackInfoTask;

                    httpTrackInfoTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to load, so the progress dialog is removed
                // after this callback returns.
                if (mainHandler != null) {
                    // Remove the progress indicator
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            }
        }
    }

    // Requires: resources of the activity are loaded
    @Override
    public boolean onPrepareOptionsMenu(Menu
                                                menu) {
        boolean state = super.onPrepareOptionsMenu(menu);
        return state;
    }

    // Requires: nothing
    @Override
    public void onRequestPermissionsResult(int
                                                   requestCode,
                                           String[] permissions,
                                           int[]
                                                   grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types that checkStoragePermissionAndSet passed
        // to requestPermissions; each maps to its RingtoneManager type.
        switch (requestCode) {
            case 1: {  // Set ringtone
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_RINGTONE;

                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }

                break;
            }

            case 2: {  // Set notification sound
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;

                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }

                break;
            }

            case 3: {  // Set alarm sound
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int ringtoneType = RingtoneManager.TYPE_ALARM;

                    setRingtoneFromItem(pendingTrackIndex, ringtoneType);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);

                break;
            }
        }

        // Clear pending ringtone parameters
        pendingRingtoneType = -1;
        // The pending action is cleared after every result: granted, denied, or for another
        // request code.
        pendingTrackIndex = -1;
    }

    // Requires: nothing
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is re-synced on restart. An EXPANDED status is expanded again
        // and a SAVED one is reloaded with a one-day max age; other statuses leave the list as it
        // is.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio181771_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000;  // 1 day

                loadPlaylistWithMaxAge(maxAgeMilliseconds);
            }
        }
    }

    // Requires: UI thread
    @Override
    protected void onRestoreInstanceState(Bundle
                                                  savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Requires: resources of the activity are loaded
    @Override
    public void onResume() {
        super.onResume();
    }

    // Requires: nothing
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true until the next onPause clears it.
        retainingConfig = true;

        Object nonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();

        return nonConfigurationInstance;
    }

    // Requires: UI thread
    @Override
    public void onSaveInstanceState(Bundle
                                            outState) {
        // These keys are the ones onCreate reads back. The scroll offset is written only while the
        // Track Info dialog is showing; otherwise onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollObject = trackInfoView.findViewById(R.id.scrollview);

            if (scrollObject != null) {
                trackInfoScrollY = scrollObject.getScrollY();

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

    // Requires: resources of the activity's toolbar are loaded
    @Override
    protected void onToolbarSwatchReady(int
                                                toolbarColor,
                                        int swatchColor) {
        // -1 means no toolbar color, so the music controls keep their background; applyThemeColor
        // still recolors the icons with the swatch.
        if (toolbarColor != -1) {
            // Set music controls to match the toolbar
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(swatchColor);
    }

    // Requires: nothing
    @Override
    protected void onUserLeaveHint() {
    }

    // Requires: nothing
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds once per start. serviceBindRequested keeps a later onStart from binding again
        // while a connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            // Bind to the audio service once
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers
        if (audioServiceReceiver == null) {
            // The receivers listen only to app-local broadcasts from the audio service, the
            // ringtone service and the playlist manager.
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.AlteZo.Radio181771.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes from the audioService reference still held from an earlier connection, if any;
        // onServiceConnected refreshes again when the new connection arrives.
        updatePlaybackUi();
    }

    // Asks the playlist manager to save the playlist.
    // Requires: resources of the activity are loaded
    private void savePlaylist() {
        // The manager reads the list from its current-playlist slot, so setCurrentPlaylist must
        // run before startService.
        Intent intent = new Intent("com.AlteZo.Radio181771.PlaylistManager.action.SAVE", null, this, Radio181771_PlaylistManager.class);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181771_playlist.json");

        Radio181771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Asks the playlist manager to load the saved playlist if it is not older than the given age.
    // Requires: nothing
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.AlteZo.Radio181771.PlaylistManager.action.LOAD", null, this, Radio181771_PlaylistManager.class);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181771_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Requires: nothing
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistExpandable && !Radio181771_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind from the service, also when the bind is still pending
        if (serviceBound || serviceBindRequested) {
            // Unbinding also cancels a bind that has not connected yet, so onServiceConnected does
            // not run afterwards.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister our broadcast receivers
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

        // The cached views are dropped so that the next updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh animation and discards a deferred start.
        stopRefreshAnimation();
    }

    // Requires: resources of the activity are loaded
    @Override
    public boolean onContextItemSelected(MenuItem
                                                 menuItem) {
        // Track menu items carry the track index as item ID and the action as group ID, as set in
        // onCreateItemContextMenu. An ID of -1 belongs to another menu.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info stores the item to load and shows the progress dialog, whose onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    gettingTrackItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        // userAction marks commands that start playback, which leads to the analytics names at the
        // end.
        boolean userAction = false;

        switch (groupId) {
            case 1: {
                // Set Ringtone
                if (ringtoneAllowed) {
                    // Ringtone, notification and alarm follow the same path. Without Write
                    // Settings, the rationale dialog asks first. The storage permission is checked
                    // next, and setRingtoneFromItem finally performs the action.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, trackIndex);
                    } else {
                        showWriteSettingsRationale(1, trackIndex);
                    }
                }

                break;
            }

            case 2: {
                // Set Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, trackIndex);
                    } else {
                        showWriteSettingsRationale(2, trackIndex);
                    }
                }

                break;
            }

            case 3: {
                // Set Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, trackIndex);
                    } else {
                        showWriteSettingsRationale(3, trackIndex);
                    }
                }

                break;
            }

            case 4: {
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String trackName = buildNowPlayingText(audioItem);
                            String nowPlayingText;

                            // buildNowPlayingText wraps even an empty text. Comparing with
                            // listening_to of "" therefore detects an item with neither title nor
                            // URI, and the app name is shared instead.
                            if (trackName.equals(getString(R.string.listening_to, ""))) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ThemeResolver.getAppName(this, defaultIconResId));
                            } else {
                                nowPlayingText = trackName;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            // Error
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Error
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            case 11: {
                // Download & play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Make sure the track is downloadable and not a stream
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist linkedPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

                        if (linkedPlaylist != null) {
                            intent.putExtra("com.AlteZo.extra.PLAYLIST_ID", linkedPlaylist.id);
                        }

                        // Besides index and player type, the PLAY intent carries the playlist id,
                        // the manager's action prefix, the title when present, and a PendingIntent
                        // that loads Radio181771_playlist.json through the manager.
                        intent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio181771_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.AlteZo.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent =
                                Radio181771_PlaylistManager.createLoadIntent(this, "Radio181771_playlist.json");

                        intent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autostartIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (autostartIntent != null) {
                            // With the cache service bound, download is called directly. Otherwise
                            // a DOWNLOAD intent with autoplay on carries the same PendingIntent.
                            if (audioCacheService != null) {
                                // Bound to the cache service
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        autostartIntent);
                            } else {
                                // Not bound to the cache service
                                Intent cacheIntent =
                                        new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                        autostartIntent);

                                startService(cacheIntent);
                            }

                            userAction = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Make sure the track is downloadable and not a stream
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, a DOWNLOAD intent with autoplay off is
                        // sent; with one, downloadFile is called directly.
                        if (audioCacheService == null) {
                            // No cache service
                            Intent cacheIntent =
                                    new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            // Queue the item for download
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling a download needs the bound cache service; without it, nothing
                    // happens.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both start the row. userAction is set even when playTrack finds
            // nothing to play.
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);
                userAction = true;

                break;
            }

            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Pause here, and stop below, act only on the row the service is currently on
                    // in this list; for other rows they do nothing.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }

                break;
            }

            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;
            }

            case 18: {
                // Clear progress
                if ((audioService != null) && (playlist != null)) {
                    boolean progressCleared = false;

                    // For the current row the player is also rewound. For any other row, only the
                    // stored progress is reset to 0, which needs the bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.rewind();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }

                        progressCleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        progressCleared = true;
                    }

                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                // Delete cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when the service is not bound.
                        if (audioCacheService == null) {
                            // No cache service
                            Intent cacheIntent =
                                    new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        if (userAction) {
            // Analytics names; no event is sent from here
            String trackEvent = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }

        return true;
    }

    // Receives audio cache broadcasts; nothing is updated here
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        // Requires: UI thread
        public void onReceive(Context context,
                              Intent
                                      intent) {
        }
    }

    // Updates UI when playback position, state or now playing text changes
    // Requires: resources of the activity are loaded
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        // Requires: UI thread
        public void onReceive(Context context,
                              Intent
                                      intent) {
            // Broadcasts are ignored unless the service is bound and holds this list, so playback
            // started from another list leaves these controls alone.
            String broadcastAction = intent.getAction();
            boolean isPlayingNow = isPlayingCurrentPlaylist();

            if (isPlayingNow == false) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                // Reflect state change
                String state = intent.getStringExtra("com.AlteZo.extra.STATE");
                int playerType = intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlayerState constant; valueOf throws for any other
                // string, null included.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed progress before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Clear the progress display for new track
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        // Clear track progress UI
                        clearProgressUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop blanks the title unless it is the no_track placeholder, which
                        // stays.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                // Update player position
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing. The time readout is updated even
                    // without a seek bar.
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String trackText = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // real text is blanked instead, unless the placeholder is already showing.
                if ((trackText == null) ||
                        (trackText.length() == 0)) {
                    trackText =
                            getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false)) {
                    trackText = "";
                }

                setTrackTitle(trackText);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            } else if ("com.AlteZo.broadcast.ERROR".equals(broadcastAction)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Receives the results of setting a ringtone; no action is taken
    // Requires: resources of the activity are loaded
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        // Requires: UI thread
        public void onReceive(Context context,
                              Intent
                                      intent) {
            String broadcastAction = intent.getAction();

            if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.AlteZo.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    // Updates UI when playlist manager broadcast is received
    // Requires: resources of the activity are loaded
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        // Requires: UI thread
        public void onReceive(Context context,
                              Intent
                                      intent) {
            String broadcastAction = intent.getAction();

            if ("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
                // Hand the new list to the service if it is not playing another list
                boolean restartPlayback = true;

                // restartPlayback is decided before playlist is replaced. It is true when the
                // service has no list or holds one that isSameAs the old playlist, and false when
                // the service is unbound or plays another list.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    restartPlayback = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so the old list's mode
                // carries over to the loaded list, while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist newPlaylist = Radio181771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again right away. The EXPANDED branch below does
                    // not call savePlaylist, because expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking pause indicator when the service is paused on the new
                    // list.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
                // Hand the new list to the service if it is not playing another list
                boolean restartPlayback = true;

                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    restartPlayback = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist newPlaylist = Radio181771_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation started by expandPlaylist stops when the expanded
                // broadcast arrives, even if the manager had no list to hand over.
                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
            } else if ("com.AlteZo.Radio181771.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING has an effect,
                // which is to stop the refresh animation.
                String statusValue = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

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

    // Passes the given playlist to the service, keeping the service's current track selected in it
    // Requires: nothing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a bound service nothing is handed over. When the service holds no list, the new
        // list is given to it directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingList = audioService.getPlaylist();

            if (playingList != null) {
                Playlist.init();

                // When the service's list is not equal to the activity's current playlist, it is
                // replaced only if it isSameAs the new list. Otherwise the method returns, and the
                // service keeps playing its own list.
                if (!playingList.isEqualTo(playlist)) {
                    if (!playingList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's position is carried over. Its list's current index is used
                    // when that index still points at the service's current item; otherwise the
                    // item is searched in the new list, first as an item and then by URI.
                    int playingTrackIndex = playingList.getCurrentIndex();

                    if ((playingTrackIndex == -1) ||
                            !AudioItem.areSame(playingList.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(currentItem);

                            if (playingTrackIndex == -1) {
                                // Try to locate using the track's URI
                                playingTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }

                    // Example: the service's list says index 4, but the service is on item X,
                    // which sits at index 2 of the new list, so the new list's current index
                    // becomes 2. When X is not found, -1 fails isValidIndex and the index stays.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }

                // The new list also takes the service's player state, which saveListState later
                // persists.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Sets up the list adapter and starts any requested autoplay
    // Requires: resources of the activity are loaded
    private void refreshPlaylistView() {
        // Without a recycler nothing is set up, and the autoplay requests stay pending.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as its click, item-click and
        // context-menu listener; later calls only swap the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181771));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied on every refresh, including after a playlist
        // reload.
        restoreListState();

        // Autoplay needs both a list and a bound service; otherwise the requests stay for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isServiceList = playlist.isSameAs(audioService.getPlaylist());

                // Example: a stopped service plays the requested row, and so does a service paused
                // on another list. A service that is playing, or is paused on this list, is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceList)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isServiceList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServiceList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // Restores the list scroll position
    // Requires: resources of the activity are loaded
    private void restoreListState() {
        // The position comes from this activity's own preferences, where saveListState writes it;
        // it is 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Requires: nothing
    private void startRefreshAnimation() {
        // Expands the refresh item's action view. Without the item, the request waits for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    // Requires: nothing
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // Requires: nothing
    private void expandPlaylist() {
        // Tell playlist manager to expand the list
        Context context = getApplicationContext();
        Intent intent = new Intent("com.AlteZo.Radio181771.PlaylistManager.action.EXPAND", null, context, Radio181771_PlaylistManager.class);
        // The expander uses the same key as onCreate's static list but takes no resources. Its
        // empty list is placed in the manager's current-playlist slot, while the intent carries
        // the four resource arrays and the file name.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.key = "Radio181771/radio_playlist_0";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

        pe.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        pe.repeatMode = repeatMode;

        String className = getClass().getName();

        pe.ownerClassName = className;

        Playlist newPlaylist = pe.build();

        Radio181771_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181771_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181771_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181771_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181771_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181771_playlist.json");

        // SAVE_AFTER_EXPANDING is passed as true; unlike the LOADED handler, the EXPANDED handler
        // does not call savePlaylist itself.
        boolean savePlaylist = true;

        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);
        startService(intent);

        // The animation runs until an EXPANDED broadcast, an ERROR_EXPANDING error or onStop stops
        // it.
        startRefreshAnimation();
    }

    // Asks the user to grant access to the Write Settings functionality.
    // Requires: nothing
    private void showWriteSettingsRationale(int
                                                    requestCode,
                                            int
                                                    trackIndex) {
        // Save settings for later use
        pendingRingtoneType = requestCode;
        // The action is remembered, so onActivityResult can resume it after the user returns from
        // the settings screen.
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Clear pending settings
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }

                    // Opens the system Write Settings page for this package; its result returns to
                    // onActivityResult under request code 50.
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Take user to the Write Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    // Any other button clears the pending action, just like the negative button.
                    default: {
                        // Clear pending settings
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear pending settings
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Shows a POSITIVE and a NEGATIVE button
    private void showPermissionRationale(String
                                                 title, DialogInterface.OnClickListener
                                                 buttonClickListener, DialogInterface.OnCancelListener
                                                 cancelListener) {
        // Both buttons share one listener, which tells them apart by the button id passed to
        // onClick; dismissing the dialog goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Here we make sure we have access to the Storage by asking for permission.
    // Requires: nothing
    private void checkStoragePermissionAndSet(int
                                                      requestCode,
                                              int
                                                      trackIndex) {
        // Save settings for later use
        pendingRingtoneType = requestCode;
        // The pending values are stored first, so the asynchronous permission result can finish
        // the action.
        pendingTrackIndex = trackIndex;

        // Check permission
        int permCheckResult =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, this either shows the rationale, whose positive button then
        // requests the permission, or requests it directly. In both cases the request code is the
        // ringtone type 1, 2 or 3, and the action completes in onRequestPermissionsResult.
        if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted, but maybe we should tell the user why we ask
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);

                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Clear pending settings
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRingtoneType still holds requestCode here, unless another
                                // ringtone action changed it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio181771.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);

                                break;
                            }

                            default: {
                                // Clear pending settings
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear pending settings
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            // Ask the user for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            return;
        }

        // Permission is granted
        switch (requestCode) {
            // With permission granted, request codes map to RingtoneManager types: 1 to ringtone,
            // 2 to notification, 3 to alarm; any other code does nothing.
            case 1: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                int setRingtoneType = RingtoneManager.TYPE_NOTIFICATION;

                setRingtoneFromItem(trackIndex, setRingtoneType);
                break;
            }

            case 3: {
                int setRingtoneType = RingtoneManager.TYPE_ALARM;

                setRingtoneFromItem(trackIndex, setRingtoneType);
                break;
            }

            default: {
                break;
            }
        }

        // Clear pending settings
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Requires: nothing
    private boolean canWriteSettings() {
        boolean writeSettingsEnabled;

        // Settings.System.canWrite was added in API level 23, so it is called only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsEnabled = Settings.System.canWrite(this);
        } else {
            // We don't need to ask for WRITE_SETTINGS on older OS versions
            writeSettingsEnabled = true;
        }

        return writeSettingsEnabled;
    }

    // Requires: nothing
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Defaults to true when no TelephonyManager is available; otherwise any phone type other
        // than PHONE_TYPE_NONE counts as telephony.
        boolean hasTelephony = true;

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            hasTelephony = ((phoneType != TelephonyManager.PHONE_TYPE_NONE));
        }

        return hasTelephony;
    }

    /**
     * Returns the playlist's shuffle mode whenever a list exists, even if that mode is null.
     * Without a list it returns the service's mode, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Fall back to the playlist's or the service's mode when no mode is set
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

    // Saves the current list position and player state
    // Requires: resources of the activity are loaded
    private void saveListState() {
        if (layoutManager != null) {
            // A -1 from findFirstCompletelyVisibleItemPosition, returned when no row is fully
            // visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    String key = "listIndex";

                    prefsEditor.putInt(key, listIndex);

                    if (playlist != null) {
                        // Save player state and last track that was playing
                        key = "playerState";
                        // The list's playerState must be non-null here, since name() is called on
                        // it.
                        String state = playlist.playerState.name();

                        prefsEditor.putString(key, state);

                        key = "currentTrack";

                        int currentTrack = playlist.getCurrentIndex();

                        prefsEditor.putInt(key, currentTrack);
                    }

                    // commit writes synchronously before the caller continues.
                    prefsEditor.commit();
                }
            }
        }
    }

    // Requires: nothing
    private SharedPreferences getPrefs() {
        // The modes go to the file com.AlteZo.AudioActivity, not to the per-activity preferences
        // that hold the scroll position.
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String statusMessage) {
        // The mode is set on both this activity's list and the service's list, which may be the
        // same object, and then persisted under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String key = "PLAYLIST_MODE";
                // shuffleMode must not be null because name() is called on it; every caller in
                // this class passes a constant.
                String mode = shuffleMode.name();

                prefsEditor.putString(key, mode);
                prefsEditor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    // Requires: nothing
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String statusMessage) {
        // The repeat mode goes to the service through setRepeatMode and to this list directly, and
        // is then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String key = "REPEAT_MODE";
                String mode = repeatMode.name();

                prefsEditor.putString(key, mode);
                prefsEditor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    // Shows the status message in a toast
    // Requires: nothing
    private void showToast(String
                                   statusMessage) {
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            // The Toast is created once, with empty text, and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    // Requires: UI thread
    private void applyThemeColor(int swatchColor) {
        // A swatch color of -1 means: take the color from the toolbar theme
        if (swatchColor == -1) {
            // When the toolbar theme attribute resolves to 0, iconColor keeps its previous value,
            // which on the first call from onCreate is its initial value.
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }

        // accentColor starts as iconColor and becomes the theme's secondary color when a toolbar
        // theme exists.
        accentColor = iconColor;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // The views are looked up again here instead of using the cached button fields.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Asks the ringtone service to set the track as ringtone, notification or alarm sound
    // Requires: nothing
    private void setRingtoneFromItem(int trackIndex,
                                     int ringtoneType) {
        // Checks run in order: storage mounted, list present, index valid with an item, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                } else {
                    selectedItem = null;
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Without telephony there is no ringtone to set
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the list folder and the RingtoneManager type go to
                    // SetRingtoneService; SetRingtoneReceiver is registered for that service's
                    // RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Unable to find external storage
        String message =
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Updates the time readout
    // Requires: resources of the activity are loaded
    private void setTimeText(String timeText) {
        // The readout is looked up once and cached. If the layout lacks it, the text is not shown
        // anywhere.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    // Requires: resources of the activity are loaded
    private void setTrackTitle(String
                                       trackTitle) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // compared later.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Shows either the play or the pause button
    // Requires: resources of the activity are loaded
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is requested and the service holds this list;
        // otherwise play shows. When both views exist, exactly one of them is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    // Resets the seek bar and time readout
    // Requires: resources of the activity are loaded
    private void clearProgressUi() {
        // The only place seekBar is looked up; it stays null until the first clear.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    // Blinks the time readout while paused
    private void startBlinking() {
        // The blink toggles the time readout's visibility, not the title's.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping forces the readout visible, since a blink tick may have left it hidden. Without
        // a readout the timer is not stopped here.
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Requires: nothing
    private boolean isPlayingCurrentPlaylist() {
        // The shared test for whether this screen controls playback: a bound service whose list
        // isSameAs this activity's list. Most UI updates depend on it.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Requires: nothing
    boolean cacheFileExists(String cacheFilename) {
        // The cache service resolves the name to a full path. The result is false when the service
        // is not bound or the name is null or empty.
        return (audioCacheService != null) && (cacheFilename != null) && (cacheFilename.length() > 0)
                && new File(audioCacheService.getFilePath(cacheFilename)).exists();
    }

    // Starts playback at the given index
    // Requires: nothing
    private void playTrack(int
                                   trackIndex) {
        // The row is selected even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the recycler must exist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem newTrack = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((newTrack != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            boolean playerPlayingAllowed = false;
            audioService.setAutoPlay(playerPlayingAllowed);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Unlike the play button, this intent carries only the track index, not the player
            // type extra.
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title view to be looked up again
            trackTitleView = null;

            // When the service is not bound yet, the same play intent is used to bind it, and the
            // UI refresh then happens in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // We are already bound to the service so update its state
            updatePlaybackUi();
        }
    }

    // Requires: nothing
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only media fail this test.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Requires: nothing
    private String getRingtoneTypeName(int
                                               ringtoneType) {
        String name;

        // Only the three RingtoneManager types used in this class are named; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        Integer.toString(ringtoneType));
            }
        }

        return name;
    }

    // Requires: nothing
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        // Analytics names; no event is sent from here
        String trackEvent = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                         int
                                                 trackIndex) {
        // Menu items use the action as group id and the track index as item id, which
        // onContextItemSelected decodes. An invalid index gets no items at all.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info appears only when the item exists; the ringtone entry also needs
                // telephony.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Fills the track info fields from the item and the optional Shoutcast status
    // Requires: UI thread
    private void fillTrackInfo(AudioItem trackItem, ShoutcastStatus status) {
        String trackShoutcast;

        // A non-null status that is not the ShoutcastStatus.empty() instance, compared by
        // reference, adds the song title to the title and builds five status lines.
        if ((status != null) && (status != ShoutcastStatus.empty())) {
            // Shoutcast stream status is available so show that
            String nl = System.getProperty("line.separator");

            // Example: item title "Radio One" and song "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves just "Radio One".
            trackInfoTitle = (status.getSongTitle().length() > 0) ?
                    trackItem.title + nl + nl + status.getSongTitle() : trackItem.title;
            trackShoutcast =
                    getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, status.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, status.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            trackShoutcast = "";
        }

        trackInfoShoutcast = trackShoutcast;
        // Artist, album and year are cleared so that a previous track's values do not show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    // Shows a track's information in the Track Info dialog
    // Requires: UI thread
    private void showTrackInfo(final AudioItem
                                           trackItem, final ShoutcastStatus status) {
        // The shared references are cleared immediately, while the dialog swap is posted to
        // mainHandler.
        trackInfoLoader = null;
        gettingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog
                    removeDialog(3);

                    fillTrackInfo(trackItem, status);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);  // Track Info dialog

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    // Requires: UI thread
    private boolean isNewBadHtml(String url) {
        // Example: with lastBadHtml "u1", the URL "u2" gives true and "u1" gives false. A null URL
        // gives false, and when no bad URL is recorded, any non-null URL gives true.
        boolean isNewBadHtml = ((url != null) && (url.equals(lastBadHtml) == false));

        return isNewBadHtml;
    }
}
