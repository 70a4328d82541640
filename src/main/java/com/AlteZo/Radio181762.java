/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives a bound AudioService
 * for playback, and keeps per-track download state in sync with a bound AudioCacheService. A
 * playlist whose resources need no expanding is built directly from resource arrays. Otherwise the
 * playlist manager service loads or expands it, and the result is passed back through that
 * manager's static loaded-playlist slot together with a local broadcast. The audio service's
 * broadcasts drive the control bar and the list indicators. A long press opens per-track actions,
 * and setting a ringtone first needs the write-settings grant and then the storage permission.
 * onCreate prepares the playlist, onStart binds the service and registers receivers, and onStop
 * saves the playlist, unbinds and unregisters.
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
 * Acts as its own click listener for the control-bar buttons and as the list adapter's item-click
 * and context-menu listener. Every playback request from the list or the controls therefore ends
 * up in playTrack, onClick or onContextItemSelected.
 */
public class Radio181762
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;


    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper. showTrackInfo and the track-info callbacks post through it, so
     * their dialog calls and field writes run on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the audio service is playing. It returns true when any record was rewritten,
     * so that onPostExecute can redraw the list. The activity field must be assigned before
     * execute(), because doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio181762 activity;


        /**
         * Takes one of two paths. With the audio service bound, it also marks the playing or
         * paused track and demotes stale playing indicators. Without the service, it only
         * re-verifies saved and downloaded files. Nothing happens unless both the playlist and the
         * cache service exist.
         */
        @Override
        protected final Object doInBackground(Object params[]) {
            // Stays false unless some record is rewritten below. The boxed value becomes the task
            // result that onPostExecute unboxes.
            Boolean bResult;
            bResult = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Both flags are sampled once per pass. The first decides whether a file on disk
                // still counts as saved, and the second decides whether queued downloads may start
                // during this pass.
                boolean useWifi = NetworkState.isCacheAllowed();
                final boolean useMobileData = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, the current item is replaced by
                    // AudioItem.empty(). The checks below also require matchesPlaylist before they
                    // treat any entry as the current track.
                    boolean matchesPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = null;
                    if (matchesPlaylist) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();
                    // isCancelled() is tested before every item, so cancel(true) from onStop ends
                    // a long pass after the item being processed.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);

                            // Items the cache service has no record for skip the reconciliation.
                            // They can still be marked as the current track further down.
                            if (activity.audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record survives only if caching is allowed, the record
                                // has a non-empty path and the file at getFilePath(path) exists.
                                // Example: the path is set but the file has since been removed, so
                                // setItemSaved(uri, false) runs and the pass reports a change.
                                if (cacheItem.saved) {

                                    final boolean saved =
                                            useWifi && (activity.audioCacheService != null) &&
                                                    (cacheItem.path != null) &&
                                                    (cacheItem.path.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.path)).exists());
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        bResult = true;
                                    }
                                } else {

                                    // A finished download that is not yet marked saved is promoted
                                    // to saved when its file is present, or reset to NONE when it
                                    // is missing. Both outcomes count as a change, so the list is
                                    // redrawn either way.
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {

                                        final boolean saved =
                                                useWifi && (activity.audioCacheService != null) &&
                                                        (cacheItem.path != null) &&
                                                        (cacheItem.path.length() > 0) &&
                                                        (new File(activity.audioCacheService
                                                                .getFilePath(cacheItem.path))
                                                                .exists());
                                        if (saved) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemState(uri, CacheItem.State.NONE);
                                        }
                                        bResult = true;
                                    }
                                }

                                // Reads the state from the CacheItem fetched before the updates
                                // above. Whether those service calls altered this same object
                                // depends on the cache service.
                                CacheItem.State state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. This does
                                // not set bResult, so starting a download alone does not redraw
                                // the list.
                                if (useMobileData && (state == CacheItem.State.QUEUED)) {

                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }

                                else if (((state == CacheItem.State.PLAYING) ||
                                        (state == CacheItem.State.STREAMING)) &&
                                        (!matchesPlaylist || !isCurrentTrack)) {
                                    // An item still showing PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is demoted to
                                    // STOPPED. This clears an indicator left behind by a track
                                    // that played earlier.
                                    activity.audioCacheService
                                            .setItemState(uri, CacheItem.State.STOPPED);
                                    bResult = true;
                                }
                            }

                            // Runs for cached and uncached items alike. The current track gets
                            // STREAMING or PLAYING while the service plays, PAUSED while it is
                            // paused, and keeps its state otherwise, for example while stopped.
                            if (matchesPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemState(uri, CacheItem.State.STREAMING);
                                        bResult = true;
                                    } else {
                                        activity.audioCacheService.setItemState(uri,
                                                CacheItem.State.PLAYING);
                                        bResult = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.State.PAUSED);
                                    bResult = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service nothing is known about playback. This loop
                    // therefore only re-verifies saved and downloaded files, using the same
                    // existence test as the first loop.
                    final int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {

                                    final boolean saved =
                                            useWifi && (activity.audioCacheService != null) &&
                                                    (cacheItem.path != null) &&
                                                    (cacheItem.path.length() > 0) &&
                                                    (new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.path)).exists());
                                    if (!saved) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                    } else {
                                        // A saved record whose file is still present needs no
                                        // change, so continue skips setting bResult for it.
                                        continue;
                                    }
                                } else {

                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {

                                        final boolean saved =
                                                useWifi && (activity.audioCacheService != null) &&
                                                        (cacheItem.path != null) &&
                                                        (cacheItem.path.length() > 0) &&
                                                        (new File(activity.audioCacheService
                                                                .getFilePath(cacheItem.path))
                                                                .exists());
                                        if (saved) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemState(uri, CacheItem.State.NONE);
                                        }
                                    } else {
                                        // Records in any state other than saved or DOWNLOADED are
                                        // left alone and do not count as changed.
                                        continue;
                                    }
                                }
                                // Reached only after setItemSaved or setItemState ran for this
                                // item, so the list needs redrawing.
                                bResult = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return bResult;
        }


        /**
         * Runs on the UI thread after doInBackground. A cancelled task or an unchanged pass leaves
         * the list as it is; otherwise the whole adapter is redrawn so the new cache states show
         * in every row.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {

                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }


        /**
         * After cancel(true) from onStop, the framework calls this instead of onPostExecute, so a
         * cancelled pass never touches the list.
         */
        @Override
        protected final void onCancelled() { }
    }


    /**
     * Static, so one helper is shared by every instance of the activity. isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.AndromoHelper parentHelper
            = new AndromoActivity.AndromoHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Tells the base class that this is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be navigated to, passing the fixed
        // key "material".
        return parentHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Assigned in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so they rely on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences that store the scroll row.
     */
    private static final String PREFS_NAME = "com.AlteZo.AudioActivity";
    /**
     * File name the playlist manager service is given when saving, loading and expanding this
     * playlist, and when the download flow builds its reload intent.
     */
    private static final String PREF_FILENAME = "Radio181762_playlist.json";
    /**
     * Key given to every playlist expander built here, both in onCreate and in expandPlaylist, so
     * that both routes describe the same playlist.
     */
    private static final String PLAYLIST_KEY = "Radio181762/radio_playlist_22";

    // One day.
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Player type sent in start and play intents and assigned to audioService.playerType before
     * requests. The value is passed through unchanged.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from the menu ids 1 to
     * 3, which serve as runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    /**
     * Preference key storing the shuffle mode's enum name(). No method shown here reads it back.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";


    /**
     * Preference key storing the repeat mode's enum name(). getRepeatMode parses it back with
     * valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";


    /**
     * Intent extras read in onCreate. The first is a track index to start playing. The second,
     * when true, stops playback from starting on launch because the activity was opened from a
     * notification.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";


    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The key strings only
     * need to match between those two methods.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";


    /**
     * Saved flags that bring back a pending refresh progress, whether the refresh action is
     * offered, and whether the playlist goes through the manager service.
     */
    private static final String INSTANCE_START_PROGRESS_WHEN_ACTION_READY
            = "StartProgressWhenActionReady";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";


    // Dialog showing the collected track information.
    private static final int TRACK_INFO_DETAILS = 2;


    // Progress dialog shown while the track information is being fetched.
    private static final int TRACK_INFO = 3;


    /**
     * Context menu group ids, with each entry's item id carrying the track index. The ringtone,
     * notification and alarm ids also serve as runtime-permission request codes, and
     * onRequestPermissionsResult switches on those codes.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. onCreateItemContextMenu in this class
     * adds entries only for track info, ringtone, notification, alarm and share.
     */
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_STREAM = 12;
    private static final int AUDIO_CONTEXT_MENU_MARK_NOT_CACHED = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_PLAY_FILE = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_REPLAY = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE = 19;
    private static final int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;


    /**
     * Views are found lazily and cached. onStop clears trackTitleView and seekBar, so they are
     * looked up again after the next start.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Starting text and accent colours, kept until applyThemeColor resolves them from the toolbar
     * theme or from the swatch callback.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;


    /**
     * Created in onCreate. saveScrollPosition and restoreScrollPosition read and move the first
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Set in onCreateOptionsMenu only when the refresh action is offered, and null otherwise.
     * While it is null, showRefreshMenu defers the progress instead of expanding it.
     */
    private MenuItem refreshMenuItem;


    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;


    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding cacheBinding;


    /**
     * Last text put into the title view. It is saved across recreation and compared with the
     * no_track placeholder before the title is blanked on stop.
     */
    private String statusText;


    /**
     * Play and pause swap visibility in updatePlayPauseButtons. All three buttons are wired to
     * onClick in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    /**
     * Set when the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Stays -1 until onCreate resolves the app-name resource id. Sharing falls back to that app
     * name when a track gives no text.
     */
    int themeId = -1;

    /**
     * Persists the track-info dialog contents, its scroll offset, the refresh and playlist flags
     * and the title text, so that onCreate can rebuild the same state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. onCreate treats its presence as a track-info
        // restore, which makes it load the playlist with an age of 0 instead of one day.
        if (trackInfoItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {

            // The scroll offset is read from the live dialog only while it is showing. Otherwise
            // nothing is stored under this key, and onCreate then reads the default 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Raised here because this callback runs only when the framework keeps state across a
        // configuration change. It is lowered again in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Track-info dialog state. onPrepareDialog fills TRACK_INFO_DETAILS from these strings, and
     * showingTrackInfo is cleared when that dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root of the inflated details layout. It is created in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set when the refresh progress is requested before the options menu exists.
     * onCreateOptionsMenu then starts the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for playlists that go
     * through the manager service.
     */
    private boolean needRefreshAction;
    /**
     * Item whose information is being fetched while the TRACK_INFO progress dialog is up. The
     * fetch callbacks, errors and cancellation reset it to null.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed with code -3 or -1, which isNewHtml
     * compares against. It is volatile, so a write from the task callback is visible to any thread
     * that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must be built by the manager service. It decides whether onStop saves
     * the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;


    /**
     * Replaced by the service's own instance when both describe the same playlist, so the two
     * share one current index. It is also replaced by each playlist the manager loads or expands.
     */
    private Playlist playlist;


    /**
     * True only for a fresh launch that does not come from a notification. refreshList or
     * onServiceConnected consumes it once by setting it back to false.
     */
    private boolean startPlaybackOnLaunch;


    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;


    /**
     * Set while the cache service is connected. The sync task and the context menu call
     * audioCacheService directly, and send intents to the cache service instead when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;


    /**
     * Track index from the launch intent, or -1 when there is none. Whichever of refreshList or
     * onServiceConnected first sees it with a bound service and a playlist consumes it.
     */
    private int autoPlayTrack = -1;


    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // A swatch of -1 keeps the control bar's background unchanged. The title colour is always
        // forwarded, and applyThemeColor treats -1 there as a request to resolve it from the
        // theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            final LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }


    /**
     * Resolves the control-bar text colour, then tints the play, pause and stop icons and the
     * title and time texts with it. With -1 the colour is read from the toolbar_theme attribute;
     * if that attribute is missing, toolbarTextColor keeps its previous value. The accent falls
     * back to the text colour when no theme is found.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarTextColor = themeColor;
            }
        } else {
            toolbarTextColor = themeColor;
        }

        toolbarAccentColor = toolbarTextColor;
        // Looked up again because the branch above skips the lookup when an explicit colour was
        // passed in.
        final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarAccentColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId),
                            toolbarTextColor);
        }

        // SRC_IN replaces every opaque pixel of the icon with the colour while keeping the icon's
        // shape and transparency.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181762_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored. Otherwise the tapped track starts through playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu only for an index the playlist accepts. Each entry uses the
        // action as its group id and the track index as its item id, and onContextItemSelected
        // reads both back. The ringtone entry also requires a phone radio, as checked by
        // hasTelephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(AUDIO_CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(AUDIO_CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(AUDIO_CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Decodes the track from the item id and the action from the group id. An item id of -1 or
        // an unknown group goes to the base class. Every handled group returns true, even when its
        // preconditions fail and nothing happens.
        final int index = item.getItemId();
        if (index != -1) {
            final int group = item.getGroupId();
            // Track info only stores the item here. showDialog(TRACK_INFO) leads to
            // onPrepareDialog, which starts the actual fetch.
            if (group == AUDIO_CONTEXT_MENU_TRACK_INFO) {

                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(TRACK_INFO);
                    }
                }
            } else {
                switch (group) {

                    case AUDIO_CONTEXT_MENU_RINGTONE:
                        if (allowRingtone) {

                            // Setting a sound needs the write-settings grant first and the storage
                            // permission second. Without the first grant the system settings
                            // screen is offered, and onActivityResult resumes the flow with the
                            // stored action and track.
                            if (canWriteSettings()) {
                                requestRingtonePermission(AUDIO_CONTEXT_MENU_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE, index);
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_MENU_NOTIFICATION:
                        if (allowNotificationSound) {

                            if (canWriteSettings()) {
                                requestRingtonePermission(AUDIO_CONTEXT_MENU_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION,
                                        index);
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_MENU_ALARM:
                        if (allowAlarmSound) {

                            if (canWriteSettings()) {
                                requestRingtonePermission(AUDIO_CONTEXT_MENU_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM, index);
                            }
                        }
                        break;

                    // Shares plain text describing the track. A missing item or playlist shows an
                    // error toast, and no share intent is started.
                    case AUDIO_CONTEXT_MENU_SHARE:
                        if (allowShare) {

                            Intent intent = null;
                            if (playlist != null) {
                                final AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    String message = describeTrack(trackItem);
                                    // describeTrack returns listening_to("") when the item has
                                    // neither a title nor a URI, so comparing with that string
                                    // detects the empty case. Example: a null title and an empty
                                    // uri give exactly that text, and the share then reads
                                    // listening_to(app name).
                                    if (message.length() == 0 || message.equals(getString(R.string.listening_to, ""))) {
                                        message = getString(R.string.listening_to,
                                                ThemeResolver.getAppName(this, themeId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Downloads the track and gives the cache service a PendingIntent that starts
                    // the audio service's PLAY action for this track, playlist and title. Live
                    // streams and items that are not downloadable are skipped without a message.
                    case AUDIO_CONTEXT_MENU_DOWNLOAD:
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(index);
                            if ((trackItem != null) &&
                                    (trackItem.isDownloadable()) &&
                                    !trackItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code. PendingIntents
                                // that differ only in their extras would otherwise match an
                                // earlier one and be reused.
                                final int requestCode = IdGenerator.next();
                                final Playlist context = playlist;
                                final String title = trackItem.title;
                                Intent intent = new Intent("com.AlteZo.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
                                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE);
                                if (context != null) {
                                    intent.putExtra("com.AlteZo.extra.PLAYLIST_ID",
                                            context.id);
                                }
                                intent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio181762_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    intent.putExtra("com.AlteZo.extra.TITLE", title);
                                }
                                // The manager's load intent for PREF_FILENAME travels inside the
                                // play intent, wrapped as a service PendingIntent with its own
                                // request code.
                                final Intent loadIntent =
                                        Radio181762_PlaylistManager.createLoadIntent(this, PREF_FILENAME);
                                intent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(),
                                                loadIntent,
                                                0));
                                final PendingIntent pendingIntent =
                                        PendingIntent.getService(this,
                                                requestCode,
                                                intent,
                                                0);
                                // With the cache service bound it is called directly. Otherwise it
                                // is started with a DOWNLOAD intent carrying the URI, autoplay set
                                // to true and the same PendingIntent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri,
                                                false,
                                                true,
                                                pendingIntent);
                                    } else {
                                        Intent cacheintent =
                                                new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheintent.putExtra("com.AlteZo.extra.FROM_URI",
                                                trackItem.uri);
                                        cacheintent.putExtra("com.AlteZo.extra.AUTOPLAY",
                                                true);
                                        cacheintent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheintent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                        break;

                    // Plain download with no playback afterwards. The fallback intent sets
                    // AUTOPLAY to false and carries no PendingIntent.
                    case AUDIO_CONTEXT_MENU_DOWNLOAD_STREAM:
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(index);
                            if ((trackItem != null) &&
                                    (trackItem.isDownloadable()) &&
                                    !trackItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.AlteZo.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra("com.AlteZo.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                } else {
                                    audioCacheService.downloadFile(trackItem.uri);
                                }
                            }
                        }
                        break;

                    case AUDIO_CONTEXT_MENU_MARK_NOT_CACHED: {
                        if (playlist != null) {
                            // This needs the bound cache service. Without it, the break leaves the
                            // switch and the selection still counts as handled.
                            if (audioCacheService == null) {
                                break;
                            }
                            final AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                    // Both play entries start the chosen track through the same path as a tap on
                    // the row.
                    case AUDIO_CONTEXT_MENU_PLAY:
                    case AUDIO_CONTEXT_MENU_PLAY_FILE: {
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                    case AUDIO_CONTEXT_MENU_PAUSE: {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen track is its current one. Any other selection is swallowed
                        // without a message.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                    case AUDIO_CONTEXT_MENU_STOP: {
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                    case AUDIO_CONTEXT_MENU_REPLAY: {
                        // Replay rewinds the service when the chosen track is current on this
                        // playlist. If the cache service is bound, it also resets the track's
                        // stored progress to 0. The list is redrawn only when something changed.
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setAutoPlay(false);
                                audioService.rewind();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else {
                                // For a track that is not current, only the stored progress can be
                                // reset, so nothing changes without the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    case AUDIO_CONTEXT_MENU_DELETE: {
                        // Deletes the cached file through the bound service. When the cache
                        // service is not bound, it starts that service with a DELETE intent
                        // carrying the URI.
                        if (playlist != null) {
                            if (audioCacheService == null) {
                                final AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                }
                            } else {
                                final AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    audioCacheService.deleteCacheFile(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status) {

        // Builds the info-dialog strings from the item and an optional stream status, then shows
        // TRACK_INFO_DETAILS. The task and item are cleared first, so cancelling the progress
        // dialog afterwards finds no task. The rest is posted to the handler so the dialog calls
        // run on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog means the next showDialog(TRACK_INFO) creates
                    // and prepares a new one.
                    removeDialog(TRACK_INFO);

                    String shoutcast = "";
                    String title = "";
                    String album = "";
                    String artist = "";
                    String year = "";

                    // Compares by reference with the value of empty(). A null status, or that same
                    // instance, produces title-only information.
                    if (status != null && status != ShoutcastStatus.empty()) {

                        final String lineSep = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song. Example: "Station" and "Song" give
                        // "Station\n\nSong" on Android.
                        title = audioItem.title;
                        if (status.getSongTitle().length() > 0) {
                            title += lineSep + lineSep + status.getSongTitle();
                        }

                        int id = R.string.metadata_status_offline;
                        // A streamStatus of 0 reads as offline and any other value as online.
                        // Listener counts, peak, maximum and bitrate follow on separate lines, and
                        // the bitrate line has no trailing separator.
                        if (status.streamStatus != 0) {
                            id = R.string.metadata_status_online;
                        }
                        shoutcast += getString(id) + lineSep;

                        id = R.string.metadata_current_listeners;
                        shoutcast += getString(id,
                                status.currentListeners,
                                status.uniqueListeners) + lineSep;

                        id = R.string.metadata_peak_listeners;
                        shoutcast += getString(id, status.peakListeners) + lineSep;

                        id = R.string.metadata_max_listeners;
                        shoutcast += getString(id, status.maxListeners) + lineSep;

                        id = R.string.metadata_bitrate;
                        shoutcast += getString(id, status.bitrate);
                    } else {
                        title = audioItem.title;
                    }
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = audioItem.description;


                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DETAILS);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }


    private boolean isNewHtml(String html) {
        // True for a non-null URI that differs from the last failed stream URI; null gives false.
        // Example: after a failed lookup for uri X, isNewHtml(X) is false and the stream lookup
        // for X is skipped.
        return ((html != null) && !html.equals(lastBadHtml));
    }


    private Playlist.ShuffleMode getPlaylistMode() {
        // Prefers this playlist's mode, then the bound service's mode, then SEQUENTIAL. Unlike
        // getRepeatMode, it does not consult the stored preference.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }


    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to this playlist and to the service's playlist, which may be the same
        // object. It then stores the enum name with a synchronous commit and shows the message if
        // one is given.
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Same pattern for repeat: service setter, playlist field, stored name, optional toast.
        // The options-menu paths pass null and so show no toast.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }


    private void setTimeText(String text) {

        // Looks the time view up on first use. The call is ignored if the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Polls the service position once a second while it plays, updating the seek bar if it exists
     * and always the time text. A position of -1 shows 0:00. The runnable stops rescheduling
     * itself once isPlaying() returns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        final View view = seekBar;
                        view.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        final String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final View view = currentTimeView;
                        view.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Feature switches for the context menu and the options menu. All of them are on in this
     * class.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean shareInMenu = true;


    /**
     * Remember which menu action and which track a permission flow belongs to while dialogs and
     * system screens are open. -1 means nothing is pending, and each deny, cancel or completion
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;


    /**
     * serviceBound marks a live connection.
     */
    private boolean serviceBound = false;


    /**
     * Marks a bindService call in progress. onStart binds only when this and serviceBound are both
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;


    /**
     * Taken from the binder's serviceReference when the service connects, and possibly null, so
     * most callers check it first. onDestroy drops the reference.
     */
    private AudioService audioService;


    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop.
     * The null check makes registration happen once per start.
     */
    private AudioServiceReceiver audioReceiver;


    private SetRingtoneReceiver ringtoneReceiver;


    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to the audio service's local broadcasts only while that service holds this
         * activity's playlist. Broadcasts sent while it plays another playlist are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {

                final String playerState = intent.getStringExtra(
                        "com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so every state broadcast must
                // carry a valid PlayerState name.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(playerState);

                switch (state) {

                    // Preparing shows the pause button at once, stops blinking, and zeroes the
                    // progress before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            final String trackName = audioService.getNowPlayingText();
                            setTitleText(trackName);
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The title is blanked on stop unless it shows the no_track placeholder. A
                    // null statusText also leaves the title unchanged.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress polling while the
                        // track plays.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        // Paused makes the time display blink until the next state change stops
                        // it.
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the per-row state indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing extra counts as position 0.
                    final int position = intent.getIntExtra(
                            "com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    final String text = TimeFormatter.format(position);
                    setTimeText(text);
                } else {
                    final int position = intent.getIntExtra(
                            "com.AlteZo.extra.SEEK_POSITION", 0);

                    final String text = TimeFormatter.format(position);
                    setTimeText(text);
                }
            } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra(
                        "com.AlteZo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is blanked unless the title already shows no_track. Example: stopped,
                // title "Song", new text "Next" gives an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlayerState.Stopped) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing message leaves the title as it
                // was.
                final String statusMessage =
                        intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTitleText(statusMessage);
                }
            }
        }
    }


    private ServiceConnection audioConnection = new ServiceConnection() {

        // On connect, it stores the service, refreshes the controls and resumes blinking for a
        // paused player, then reconciles playlists. A matching non-empty service playlist replaces
        // ours so both share one current index. A missing or empty one receives ours. A different
        // one is left alone until playTrack hands ours over.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    boolean matches = playlist.isSameAs(servicePlaylist);
                    if (matches) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // A launch track takes priority over startPlaybackOnLaunch and clears it, so the
                // first track is not started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLaunch = false;
                    return;
                }
                if (startPlaybackOnLaunch) {
                    // Reads as isStopped() || (isPaused() && not the same playlist). Example:
                    // paused on another playlist starts track 0, while paused on this playlist
                    // keeps the pause.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    startPlaybackOnLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        // On connect, it sets the service's current file to audio_cache.dat and then merges this
        // activity's own cache file into it, in that order on each connection.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181762_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The connection object survives, so a later bind reuses the same callbacks.
            cacheBound = false;
            cacheBinding = null;
        }
    };


    /**
     * Marks the index as current on the playlist and takes the item from the list adapter. With a
     * bound service it gives the service this playlist and sends a PLAY intent with the index.
     * recyclerView must be set, and the adapter must show the same playlist for the index to
     * match.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem audioItem =
                adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);


            // Dropping the cached view lets updatePlaybackUi set the now-playing text, and makes
            // setTitleText look the view up again.
            trackTitleView = null;

            // If the connection is not live yet, binds with the same intent and returns.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    /**
     * Formats a track as its title, an optional parenthesised list of artist, album and year
     * joined by commas, and the URI for remote items, then wraps it in listening_to. Example:
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)". Without a title only the URI
     * is used, and an item with neither yields listening_to("").
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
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
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Remote items append their URI after a space, so the shared text includes it.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }


    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res = 0;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }


    /**
     * Checks storage, playlist, index and item, refuses live streams, and requires telephony only
     * for TYPE_RINGTONE. It then starts SetRingtoneService with the item, the playlist folder and
     * the type. Each failed check shows its own toast, including an index that isValidIndex
     * rejects.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    if (!audioItem.type.isLiveStream()) {

                        if (hasTelephony() ||
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        final String typeName = getRingtoneTypeName(type);
                        final String text =
                                getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            final String typeName = getRingtoneTypeName(type);
            final String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Registered in onStart for the ringtone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Records the pending action and track, then checks WRITE_EXTERNAL_STORAGE. If it is granted,
     * the action runs at once and the pending state is cleared. Otherwise the permission is
     * requested, with a rationale dialog first when the system suggests one. The menu id is the
     * request code, so onRequestPermissionsResult finishes the flow.
     */
    private void requestRingtonePermission(int contextMenuId, int index) {

        pendingPermissionRequest = contextMenuId;
        pendingPermissionTrack = index;

        final int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message =
                        getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio181762.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending action and
                                        // track.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                final DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {

                ActivityCompat.requestPermissions(
                        Radio181762.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextMenuId);
            }
        } else {

            switch (contextMenuId) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_CONTEXT_MENU_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_CONTEXT_MENU_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }


    /**
     * WRITE_SETTINGS became a special grant in API 23. Earlier versions grant it at install, so
     * true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio181762.this);
        }
        return true;
    }


    /**
     * Asks the user to allow changes to system settings. OK opens the system screen for this app's
     * package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from the stored action and
     * track.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = index;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the write-settings screen. With the grant in place and an action
        // pending, it moves on to the storage permission step; without the grant, the pending
        // state is dropped. Only the current grant is checked, never resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {

                    int permissionRequest = pendingPermissionRequest;
                    int index = pendingPermissionTrack;
                    requestRingtonePermission(permissionRequest, index);
                }
            } else {

                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[],
            final int[] grantResults) {
        // The request code is the context menu id, and a grant applies the stored track with the
        // matching sound type. The pending state is cleared afterwards for every code, including
        // codes passed to the base class. An empty grant array applies nothing.
        switch (requestCode) {

            case AUDIO_CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case AUDIO_CONTEXT_MENU_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case AUDIO_CONTEXT_MENU_ALARM: {
                if (grantResults.length > 0 &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }


    private SharedPreferences getPrefs() {
        // Named preferences file shared by every instance and used for the shuffle and repeat
        // modes.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }


    private void restoreScrollPosition() {
        // Reads the activity-private preferences, not getPrefs, and scrolls to the stored first
        // visible row, which defaults to 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, together with
            // the playlist's player-state name and current index.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private boolean isPlayingPlaylist() {
        // True when a bound service holds a playlist that isSameAs this one. Most UI updates and
        // receivers depend on this check.
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }


    private void updatePlaybackUi() {
        // Refreshes the title, time and buttons only when the service plays this playlist. For an
        // active player, the title is set only when the title view is not cached, and polling
        // starts while it plays. An inactive player shows 0:00.
        if (audioService != null &&
                isPlayingPlaylist()) {
            if (audioService.isActive()) {

                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void updatePlayPauseButtons(boolean isServicePlaying) {
        // Shows pause while this playlist is playing and play otherwise, so exactly one of the two
        // is visible when both views exist.
        boolean isPlaying = isServicePlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void setTitleText(String statusText) {

        // Stores the text even when the view is missing, so it can still be saved and compared
        // later.
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }


    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener that switches on which button was pressed. The
        // cancel listener covers dismissal without a button.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        AlertDialog.Builder alertDialogBuilder =
                builder
                        .setMessage(message);

        AlertDialog.Builder result = alertDialogBuilder
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);

        result.setOnCancelListener(onCancelListener).create().show();
    }


    private boolean hasTelephony() {
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony. PHONE_TYPE_NONE, as on
        // devices without a phone radio, returns false.
        if (telManager == null) {
            return true;
        }
        return (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes. A read-only mount reports a different state and fails.
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {

        // Routes the control-bar buttons. Play gives this playlist to the service and plays its
        // current index, or 0 without a playlist. Previous and next go to the service when it
        // plays this playlist and otherwise move only the local cursor. Pause and stop go to the
        // service whatever it is playing.
        if (v != null) {
            switch (v.getId()) {

                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                Radio181762.this,
                                audioService.getClass());

                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.prev: {
                    final boolean service = isPlayingPlaylist();
                    if (service) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        // Without the service on this playlist, only the playlist cursor moves and
                        // the list is redrawn; nothing starts playing.
                        playlist.previous();
                        final RecyclerView view = this.recyclerView;
                        RecyclerView.Adapter viewAdapter = view.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

                case R.id.next: {
                    final boolean service = isPlayingPlaylist();
                    if (service) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView view = this.recyclerView;
                        RecyclerView.Adapter viewAdapter =
                                view.getAdapter();
                        if (viewAdapter != null) {
                            viewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
                    // counts as on.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // Cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, announcing
                    // each step with a toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }


    private Playlist.RepeatMode getRepeatMode() {
        // Prefers the playlist's repeat mode, then the stored name, then OFF. valueOf throws if
        // the stored name matches no constant.
        Playlist.RepeatMode result = (playlist != null) ? playlist.repeatMode : null;
        String stored = getPrefs().getString(REPEAT_MODE, null);
        if (result == null && stored != null) result = Playlist.RepeatMode.valueOf(stored);
        return (result != null) ? result : Playlist.RepeatMode.OFF;
    }


    /**
     * Found in resetProgress and cleared in onStop. The progress code checks it for null before
     * use.
     */
    private SeekBar seekBar;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    protected RecyclerView recyclerView;


    /**
     * Phase of the paused-state blink. Each timer tick applies it to the time view and then flips
     * it.
     */
    private boolean blinkVisible = false;


    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick does nothing until the time view has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference, then starts binding to the audio service with a START
        // intent unless a binding exists or is pending. It registers the three local receivers
        // once and refreshes the controls from any service already bound.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE);
            // Binding completes asynchronously, and onServiceConnected does the playlist
            // reconciliation and launch playback.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter =
                    new IntentFilter("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
        // the audio service, unregisters the receivers and drops cached views. This undoes
        // onStart, so the next start rebinds and re-registers.
        super.onStop();


        if (playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            if (!Radio181762_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {

            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start instead of reusing old references.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }


    // Stops the paused-state blinking and leaves the time visible.
    private void stopBlinking() {
        // Needs both the timer and the time view; without either, nothing is stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }


    private void resetProgress() {
        // Finds the seek bar if needed, then zeroes it and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }


    private void showRefreshMenu() {
        // Expands the refresh item's action view when the menu exists and clears the deferral
        // flag. Otherwise onCreateOptionsMenu starts the progress later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not created yet; start the progress once it is.
            startProgressWhenReady = true;
        }
    }


    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from starting the progress again.
        startProgressWhenReady = false;
    }


    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask syncTask;


    private PlaylistManagerReceiver playlistManagerReceiver;


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's results. A loaded or expanded playlist replaces the current one, a
         * missing saved playlist triggers an expand, and an expand error hides the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decides, before the playlist is replaced, whether the service was on it. This is
                // true when the service has no playlist or the same one, and false when it is
                // unbound or on another playlist. Only in the true case is the new playlist handed
                // to the service.
                boolean wasPlayingPlaylist = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlayingPlaylist = false;
                }

                // The modes are read before the assignment, so the new playlist inherits the old
                // one's modes. Read afterwards, they would return the loaded playlist's own
                // values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio181762_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    // Order matters: syncGlobalPlaylist copies the service's current track into
                    // the new playlist before the list is redrawn and the playlist is saved.
                    syncGlobalPlaylist();
                    refreshList();
                    savePlaylist();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from the track resources.
                expandPlaylist();
            } else if ("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as a load, except that no save is requested here, because the expand
                // request already asked the manager to save, and the refresh progress is hidden.
                boolean wasPlayingPlaylist = true;
                if ((audioService == null)
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasPlayingPlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio181762_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;


                    syncGlobalPlaylist();
                    refreshList();

                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshMenu();
            } else if ("com.AlteZo.Radio181762.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) { } else if ("com.AlteZo.Radio181762.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The extra carries a PlaylistStatus name, and valueOf throws on an unknown name.
                // Only ERROR_EXPANDING affects the UI.
                String priorStatus = intent.getStringExtra(
                        "com.AlteZo.PlaylistManager.extra.STATUS");

                if (priorStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(priorStatus);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    private void syncGlobalPlaylist() {

        // If the service's playlist is the same playlist but not equal to ours, its current track
        // is carried over. That is the service playlist's index if it still points at the
        // service's current item, otherwise that item's position in ours by identity and then by
        // URI. The player state is copied and ours is handed to the service. A service on a
        // different playlist returns early and keeps its own.
        if ((audioService != null) && (playlist != null)) {
            final Playlist ctxPlaylist = audioService.getPlaylist();
            if (ctxPlaylist != null) {

                Playlist.init();

                if (!ctxPlaylist.isEqualTo(playlist)) {
                    if (!ctxPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = ctxPlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(ctxPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {

                            // Example: the service's item is no longer at its own current index,
                            // indexOf finds it at 3 in ours, and index 3 becomes current. If
                            // neither lookup finds it, -1 is applied only if isValidIndex accepts
                            // it.
                            index = playlist.indexOf(item);
                            if (index == -1) {

                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The stored player state follows the service, so saveScrollPosition writes the
                // live state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
        }
    }


    private void savePlaylist() {

        // Stores the playlist in the manager's static slot, then starts the SAVE action for
        // PREF_FILENAME.
        Intent loadIntent = new Intent("com.AlteZo.Radio181762.PlaylistManager.action.SAVE",
                null,
                this,
                Radio181762_PlaylistManager.class);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PREF_FILENAME);

        Radio181762_PlaylistManager.setLoadedPlaylist(playlist);

        startService(loadIntent);
    }


    private void loadPlaylist(final long maxAgeMillisecs) {

        // Asks the manager to load PREF_FILENAME with the given maximum age. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.AlteZo.Radio181762.PlaylistManager.action.LOAD",
                null,
                this,
                Radio181762_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PREF_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    private void expandPlaylist() {
        // Puts a template playlist with key, source, shuffle mode and owner class into the
        // manager's static slot. It sends the resource array ids for files, titles, descriptions
        // and types, asks for a save after expanding, and shows the refresh progress. The result
        // arrives as PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.AlteZo.Radio181762.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio181762_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // The template's OFF is overwritten by getRepeatMode when PLAYLIST_EXPANDED arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio181762_PlaylistManager.setLoadedPlaylist(expander.build());
        final int fileResId = R.array.Radio181762_track_files;
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", fileResId);
        final int titleResId = R.array.Radio181762_track_titles;
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", titleResId);
        final int descResId = R.array.Radio181762_track_descriptions;
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descResId);
        final int typeResId = R.array.Radio181762_track_types;
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeResId);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PREF_FILENAME);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);


        showRefreshMenu();
    }


    private void refreshList() {

        // Creates the adapter on first use or gives the existing one the current playlist,
        // restores the scroll row, then handles launch playback once the service is bound. Without
        // a service, both launch flags stay set for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_radio181762;
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    layout));
        } else {

            AudioListAdapter view = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (view != null) {
                view.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // A pending auto-play track is consumed whether or not it plays. It plays only when
            // the service is stopped, or is paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean matchesPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matchesPlaylist) {

                    playTrack(autoPlayTrack);

                }
                autoPlayTrack = -1;
            } else {
                // With no launch request there is nothing to start, and the flag is already false.
                if (!startPlaybackOnLaunch) {
                    return;
                }
                boolean matchesPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !matchesPlaylist) {

                    playTrack(0);
                }
            }
            startPlaybackOnLaunch = false;
        }
    }


    private void showToast(String message) {
        // Null or empty messages are ignored.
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
     * Overwritten in onStart from the stored player type preference.
     */
    private PlayerType playbackMode = PlayerType.STREAM;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the broadcast manager, control bar and list, restores saved state and reads the
        // launch extras, then obtains the playlist. A non-expandable playlist is built from
        // resources at once. An expandable one is requested from the manager. While the manager is
        // busy, the activity waits for its broadcast.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181762_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub. setInflatedId(NO_ID) keeps the inflated
            // layout's own root id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio181762.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio181762.this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // The layout must contain the recycler, which is used without a null check here and in
        // later methods.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeResolver.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;


        Playlist.PlaylistExpander expander;


        if (savedInstanceState != null) {

            // A restored details dialog or a pending fetch both count as restoring track info,
            // which changes the load age below.
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            this.trackInfoShoutcast =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription =
                    savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY =
                    savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown again before any service broadcast arrives.
                setTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }


        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Example: recreation after a rotation has a saved bundle, so nothing starts. A fresh
        // launch from a notification also starts nothing.
        startPlaybackOnLaunch =
                (savedInstanceState == null) && !fromNotification;

        final boolean playlistLoading =
                Radio181762_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            final int trackTypesResId = R.array.Radio181762_track_types;
            final int trackFilesResId = R.array.Radio181762_track_files;
            final Context context = this;

            // Decided from the track type and file resources. Only an expandable playlist goes
            // through the manager service.
            playlistExpandable = Playlist.isExpandable(context, trackTypesResId, trackFilesResId);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is one day normally, and 0 while track info is being restored.
                final long age = !showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(age);
            } else {
                expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                final Context context2 = this;
                final int fileResId = R.array.Radio181762_track_files;
                final int titleResId = R.array.Radio181762_track_titles;
                final int descResId = R.array.Radio181762_track_descriptions;
                final int typeResId = R.array.Radio181762_track_types;
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                expander = expander.withResources(context2, fileResId, titleResId, descResId, typeResId);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {

            // On recreation the saved flags are kept, and only a fresh create recomputes them. An
            // expand that is already running shows its progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio181762_track_types,
                        R.array.Radio181762_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio181762_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 resolves the text colour from the toolbar theme.
        applyThemeColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These are managed dialogs. The details dialog inflates the layout kept in trackInfoView,
        // and both OK and cancel clear showingTrackInfo. The progress dialog cancels the running
        // fetch and removes itself, so the next showDialog builds a new one.
        switch (id) {
            case TRACK_INFO_DETAILS:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO);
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
        // Pins share to the action bar and keeps the refresh item only when needRefreshAction is
        // set. It starts a deferred refresh progress now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with the base class's three-argument overload, passing false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onDestroy() {
        // Cancels any info fetch and drops the references to the item and the service before the
        // base teardown.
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
        boolean handled;
        // The repeat items report handled only when a playlist exists. The shuffle items apply
        // their mode but report unhandled, so the base class also sees them. Stop sends the stop
        // action whatever the service is playing.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row before expanding, so the list can return to it when the new
                // playlist is shown.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String message = "";
                // An active service supplies its now-playing text, unless it is empty or the
                // no_track placeholder, plus the URI of a remote current item. Otherwise the
                // playlist's current track is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, ThemeResolver.getAppName(this, themeId))
                        : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row each time the activity leaves the foreground.
        saveScrollPosition();
        configChanging = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For the details dialog it fills each section and hides any
        // that is empty. For the progress dialog it starts the fetch that matches the item's type.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DETAILS) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text are shown or hidden together. The album, year,
                // stream-status and description sections below follow the same rule.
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
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the dialog has laid
                            // out its content.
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
        } else if (id == TRACK_INFO) {
            // Live streams use the stream-status lookup. Assets go through AssetInfoTask with a
            // file descriptor, and anything else is fetched over HTTP. Without an item, the
            // progress dialog is removed.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed skips the network and shows title-only
                    // information with the empty status.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus status) {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the failed URL.
                                if (code == -3 || code == -1)
                                    lastBadHtml = html;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Turns the fetched info into dialog fields. A null info leaves artist, album and
                // year null, and the title falls back to the item's own.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        // Cleared before posting, so a cancel arriving after the fetch finished
                        // finds no task.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO);
                                    trackInfoTitle = (title != null && title.length() > 0)
                                            ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DETAILS);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", and a null
                        // or empty folder opens "a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched over HTTP from their URI.
                HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO);
                    }
                });
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists it refreshes ads, then expands again if the manager last
        // expanded, or reloads with the one-day age if it last saved. Other statuses change
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio181762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onUserLeaveHint() {}


    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
