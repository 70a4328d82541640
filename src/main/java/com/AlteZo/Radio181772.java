/*
 * Shows a radio playlist in a RecyclerView and drives a player bar through a bound AudioService.
 * The playlist is either built at once from resource arrays or requested from
 * Radio181772_PlaylistManager, whose replies arrive as local broadcasts. Those replies replace the
 * playlist field, sync it with the service and refresh the list. AudioServiceReceiver updates
 * title, time and buttons only while the service holds a playlist that isSameAs this one, a test
 * that also gates most other UI work. onCreate must run first; onStart binds the service and
 * registers three receivers, and onStop may save the list, then unbinds and unregisters.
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
 * Acts as its own click listener for the player buttons and as the list adapter's item-click and
 * context-menu callback, so refreshPlaylistView passes this activity to the adapter three times.
 */
public class Radio181772 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener
{
    private static boolean shouldAutoStart = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable is its only caller in
     * this class.
     */
    private static AndromoActivity.AndromoHelper themeChecker = new AndromoActivity.AndromoHelper();
    /**
     * -1 until onCreate resolves it through ThemeResolver.getAppNameResId; the share actions pass
     * it to ThemeResolver.getAppName for the fallback text when a track gives nothing to share.
     */
    int themeIndex = -1;
    /**
     * Holds the last swatch tone given to onToolbarSwatchReady, which is painted onto the player
     * bar background.
     */
    private int toolbarColor;
    // Analytics
    private static String getAnalyticsEventName()
    {
        // Lower-cases the activity type and adds a suffix, so "Radio" becomes "radio" and the
        // result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Context menu groups
    //
    private static final int CONTEXTMENU_RINGTONE = 1;
    /**
     * The group id of a context menu item chooses the action in onContextItemSelected and the item
     * id carries the list position; onCreateItemContextMenu adds items only in the track-info,
     * ringtone, notification, alarm and share groups, while the other groups are still dispatched
     * there.
     */
    private static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_GOTO_TRACK = 14;
    private static final int CONTEXTMENU_PLAY_TRACK = 15;
    private static final int CONTEXTMENU_PAUSE_TRACK = 16;
    private static final int CONTEXTMENU_STOP_TRACK = 17;
    private static final int CONTEXTMENU_RESET_POSITION = 18;
    private static final int CONTEXTMENU_DELETE_FROM_CACHE = 19;

    // Permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes travel through ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult, except REQUEST_WRITE_SETTINGS, which goes with
     * startActivityForResult to onActivityResult. They differ from the ringtone type values, so
     * each code is mapped with a switch: REQUEST_SET_ALARM is 3 but turns into
     * RINGTONE_TYPE_ALARM, which is 4.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types passed to the SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService; getRingtoneTypeName knows only these
     * three values and throws IllegalArgumentException for any other.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Managed dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids used with showDialog: onCreateDialog builds each dialog once per id and
     * onPrepareDialog refreshes it on every showing.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra every time this screen
     * hands a playlist or a play request to the service.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    // Pending requests
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which ringtone action and list position wait for
     * a permission answer; -1 in either means nothing is pending, and every decline, cancel or
     * final result resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Null until onServiceConnected fills it and again after onDestroy; onServiceDisconnected only
     * clears serviceBound, so callers check this field for null themselves.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Filled only by cacheServiceConnection. While it is null, download and delete requests are
     * sent to AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null field means that receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and needed by onStart and onStop for registering and unregistering the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and drops any task held here, so its result never reaches a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop or a text
     * change blanks the title.
     */
    private String statusText;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved only while that dialog shows and restored by
     * a posted scrollTo after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and saved in the instance state, so a
     * recreated activity holds the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * Parcelable so onCreate can treat a recreation during a fetch as a warm start.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status query is not repeated; isNewBadHtml compares against it. Being
     * volatile, a write on one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it selects the
     * load-and-expand path in onCreate, triggers saving in onStop and the status checks in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from a notification; the first of onServiceConnected
     * or refreshPlaylistView that finds both a playlist and a bound service consumes it.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True between showTrackInfo opening the info dialog and the dialog's OK or cancel;
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. Many methods compare it with audioService.getPlaylist() through
     * isSameAs to decide whether playback events belong to this screen.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheBinding pendingPlaylistLoad;

    /**
     * These views are looked up lazily on first use; onStop nulls progressBar and trackTitleView
     * so the next start looks them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace each other's text instead
     * of queuing up.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors; accentColor tints the player icons and texts.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorLight = 0xDFFFFFFF;
    /**
     * serviceBound is true once connected; serviceBinding is true from a bindService call until
     * onStop. onStart binds only when both are false, which keeps a second bind from being issued
     * while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added and whether onContextItemSelected
     * acts on them; shareActionEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick to toggle the elapsed-time view.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here run on the UI thread; showTrackInfo relies on this to open dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * List position from the AutoPlayTrack launch extra, -1 if none; it takes priority over
     * autoPlayOnStart and is cleared after one attempt.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * The service connection for the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Runs when a bind connects, whether it came from onStart or playTrack. It refreshes the
        // player bar and then reconciles this playlist with the service's one before deciding
        // about autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder and its serviceReference yields the service; the
            // result is null-checked below before the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist handling, so title, time and buttons reflect
            // whatever the service was already doing.
            updateNowPlayingUi();
            // A service paused on this list gets the blinking time display back after
            // reconnection.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                // Computed before the service's playlist may be replaced below, because after
                // setPlaylist the isSameAs test would always pass. Example: a service paused on
                // another screen's list gives true; a service paused on this list gives false, so
                // a paused track here is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

                // If the service already has a non-empty list that isSameAs this one, the screen
                // adopts the service's instance so its current index and state win; a non-empty
                // list that is not the same is left alone; an empty or missing one is replaced
                // with this screen's playlist.
                Playlist updatedPlaylist = audioService.getPlaylist();
                if (updatedPlaylist != null && updatedPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(updatedPlaylist))
                    {
                        playlist = updatedPlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(updatedPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over autoPlayOnStart, and the early return keeps both
                // from firing. Both flags are cleared even when canAutoPlay is false, so autoplay
                // is tried at most once.
                if (pendingAutoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only serviceBound changes; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Marks the cache service bound, then calls setCurrentFile before loadAndMerge; on
            // disconnect cacheBound drops but cacheService keeps its last reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio181772_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // A disconnect also drops any pending playlist load.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * BlinkTimer runs this tick repeatedly between startBlinking and stopBlinking; the Paused
     * state is what starts it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The view takes the old flag value and then the flag flips, so successive ticks
                // alternate visible and invisible.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = !timeVisible;
            }

        }
    });

    /**
     * The progress updater.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position and shows it, then reposts itself every 1000 ms while the
        // service is playing; once playback stops the chain ends until updateNowPlayingUi posts it
        // again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int position;
                if (progressBar != null)
                {
                    position = audioService.getPosition();
                    // A position of -1 means no position is known and is shown as 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep it running every second while playing
                    if (audioService.isPlaying())
                    {
                        // Posting on a view runs the next tick on the UI thread.
                        progressBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated.
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Keep it running every second while playing
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The audio service receiver. This is used to receive events from the
     * audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action string; the branches below cover the five actions registered
         * for this receiver in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Every broadcast is dropped while the service holds another playlist, so playback
            // events of a different list never change this screen.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlayerState constant name; Enum.valueOf throws for
                // an unknown name and for null.
                String state = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing already shows the pause button and resets progress to 0:00 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked only when it shows something other than the no_track
                    // placeholder, so the placeholder survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads title, time and buttons from the service, which also
                    // restarts the progress updater.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the last time shown but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the track highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The new position comes in the SEEK_POSITION extra, 0 when missing; the seek bar
                // moves only if it has already been looked up.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Show the current time
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no_track placeholder. Text arriving while the
                // service is stopped is blanked if the title currently shows something other than
                // the placeholder, matching the Stopped branch.
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = Radio181772.this.getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.AlteZo.broadcast.ERROR".equals(action))
            {
                // A null message is ignored; otherwise the error replaces the track title.
                String msg = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * The audio cache service receiver. This is used to receive events from the
     * audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives events from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both actions this receiver is registered for are matched and then ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    /**
     * The playlist update receiver. This is used to receive events from the
     * playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the replies to the load, expand and save intents sent to
         * Radio181772_PlaylistManager; the playlist itself is passed through the manager's static
         * current playlist, not inside the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old playlist before it is replaced: true when the service
                // has no list at all or its list isSameAs the old one, in which case the service
                // is handed the new list below.
                boolean currentListIsPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF on every load while shuffle keeps the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null result leaves the old playlist and the UI untouched.
                Playlist updatedPlaylist = Radio181772_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshing lets the adapter show the current index and player
                    // state taken from the service.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // Save the new list
                    savePlaylist();

                    // If we're playing the same list, update it with the service.
                    if (currentListIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    // The player bar is refreshed now that the new list may match the service's
                    // one.
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if ("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If the playlist was not loaded, expand the playlist from the resource file.
                expandPlaylist();
            }

            else if ("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, since the
                // expand intent already asked the manager to save after expanding, and the refresh
                // spinner always stops, even when no playlist came back.
                boolean currentListIsPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio181772_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // If we're playing the same list, update it with the service.
                    if (currentListIsPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.AlteZo.Radio181772.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                // reaction, stopping the spinner that expandPlaylist started.
                String statusCode = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback state off the UI thread, returning whether any record changed so
     * onPostExecute can redraw the list. The activity field must be set before execute, because
     * doInBackground reads through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio181772 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Becomes true whenever a cache record is changed; it is the task's result.
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // available decides whether cached files count at all; online decides whether
                // queued downloads may start.
                boolean available = NetworkState.isCacheAllowed();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service holds another list, serviceItem is the empty item, so no
                    // row in this list counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop stops it
                    // between items.
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean current = item.isSameAs(serviceItem);
                            if (activity.cacheService.isCached(filename))
                            {
                                // The file could have been deleted outside the app,
                                // so check that it still exists.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A saved record whose file is gone, or whose cache use is not
                                // allowed, loses its saved mark. A downloaded but unsaved record
                                // becomes saved when its file exists and falls back to NONE
                                // otherwise; either outcome marks the list dirty.
                                if (cacheItem.saved)
                                {
                                    if (!(available && activity.cachedFileExists(cacheItem.path)))
                                    {
                                        activity.cacheService.setItemSaved(filename, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    if (available && activity.cachedFileExists(cacheItem.path))
                                    {
                                        activity.cacheService.setItemSaved(filename, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(filename, CacheItem.State.NONE);
                                    }

                                    dirty = true;
                                }

                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record on an item that is not the service's current
                                // one is set to STOPPED.
                                CacheItem.State state = cacheItem.state;
                                if (online && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.State.PLAYING
                                        || state == CacheItem.State.STREAMING)
                                        && (!playing || !current))
                                {
                                    activity.cacheService.setItemState(filename, CacheItem.State.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Sync the cache state of the current item with the service state.
                            if (playing && current)
                            {
                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other state
                                // leaves the record as it is and skips marking dirty.
                                CacheItem.State serviceState;
                                if (activity.audioService.isPlaying())
                                {
                                    serviceState = activity.audioService.isStreaming()
                                            ? CacheItem.State.STREAMING
                                            : CacheItem.State.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    serviceState = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setItemState(filename, serviceState);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the saved and downloaded checks run. Example: a
                    // saved record whose file exists hits continue and leaves dirty unchanged,
                    // while a missing file unsaves it and sets dirty.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            if (activity.cacheService.isCached(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.saved)
                                {
                                    if (available && activity.cachedFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(filename, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (available && activity.cachedFileExists(cacheItem.path))
                                    {
                                        activity.cacheService.setItemSaved(filename, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(filename, CacheItem.State.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the Boolean that onPostExecute casts back.
            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // A cancelled task leaves the list alone, and an unchanged cache needs no redraw.
            if (!isCancelled() && dirty)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 for swatchTone means no swatch, so the bar keeps its background; imageTone is passed on,
     * where -1 makes applyThemeColors fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTone, int imageTone)
    {
        if (swatchTone != -1)
        {
            toolbarColor = swatchTone;
            LinearLayout miniPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (miniPlayer != null)
            {
                miniPlayer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(imageTone);
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color, or stays as it was when the
     * theme attribute is missing. The lighter variant is derived from the accent through the same
     * theme, and the player icons and texts are then tinted.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // No color given, so take the accent color from the toolbar theme.
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // Get text color based on theme.
        accentColorLight = accentColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColorLight = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Change the color of items that need to update with the color scheme.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN keeps each icon's shape and replaces its pixels with the accent color.
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // This local shadows the field of the same name, so the lookup here does not fill the
        // cached trackTitleView.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        // Created before anything else because onStart, which follows onCreate, registers the
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181772_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated from the stub before the buttons are looked up, since
        // the buttons live in the inflated layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up button click handlers
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button is looked up only if not already cached, and a layout without it just leaves
        // it unwired.
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        // setHasFixedSize tells RecyclerView that content changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            // Resolved once; a value other than -1 already in the field is not looked up again.
            themeIndex = ThemeResolver.getAppNameResId(this);
        }

        boolean trackInfoWarmStart = false;
        // A restored bundle brings back the track-info state, title and menu flags.
        // trackInfoWarmStart becomes true if the info dialog was showing or a fetch was under way,
        // and it later chooses the playlist load age.
        if (b != null)
        {
            trackInfoWarmStart = showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" matches the one written in onSaveInstanceState.
            lastBadHtml = b.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            trackInfoWarmStart |= (gettingTrackItem != null);
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);

            statusText = b.getString("StatusText");
            if (statusText != null)
            {
                // The saved title is shown again right away, before any service event arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 when the extra is missing, meaning no track was requested.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh create (no bundle) that did not come from a
        // notification; a recreation or a tap on the notification never starts playback by itself.
        autoPlayOnStart = (b == null && !fromNotification);

        // When the playlist manager is not already loading, this screen decides how to get its
        // list; otherwise the load in progress will answer through PlaylistManagerReceiver.
        if (!Radio181772_PlaylistManager.isLoading(this))
        {
            // See if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio181772_track_types,
                    R.array.Radio181772_track_files);

            if (playlistExpandable)
            {
                // The refresh action is offered for any expandable list. The load age is 0 when
                // restoring track info, else 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                needRefreshAction = true;

                // Don't treat the saved playlist as expired when restoring track info.
                loadPlaylist((showingTrackInfo || trackInfoWarmStart) ? 0L : 86400000L);
            }
            else
            {
                // Load the playlist from the resource files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built right here from the resource arrays and shown
                // without a round trip through the playlist manager, so no loaded broadcast
                // follows.
                expander.key = "Radio181772/radio_playlist_26";
                Playlist.PlaylistExpander loaded = expander.withResources(
                        this,
                        R.array.Radio181772_track_files,
                        R.array.Radio181772_track_titles,
                        R.array.Radio181772_track_descriptions,
                        R.array.Radio181772_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // Shows the list and, if the service is already bound, runs any pending autoplay.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh create the expandable flags are recomputed; after recreation the bundle
            // values are kept.
            if (b == null)
            {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Radio181772_track_types,
                        R.array.Radio181772_track_files);
            }

            // An expansion still running gets its spinner back; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast will stop it.
            if (Radio181772_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation time is stored in the rotation field.
            rotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playback info are written on every pause, so restoreScrollPosition
        // finds them after any return.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Loads the playlist by starting the playlist manager service.
     *
     * @param maxAgeMilliseconds Maximum age of the saved playlist before it is considered expired
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
                "com.AlteZo.Radio181772.PlaylistManager.action.LOAD",
                null,
                this,
                Radio181772_PlaylistManager.class);

        // The same file name is used by savePlaylist and expandPlaylist. The manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181772_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Expands the playlist by starting the playlist manager service with the
     * resource ids of files, titles, descriptions and track types. The
     * playlist is saved after expanding.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.AlteZo.Radio181772.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio181772_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181772/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The expander built here gets no resource arrays; it only sets key, modes and owner, and
        // is handed to the manager as its current playlist before the EXPAND intent carries the
        // array ids.
        Radio181772_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio181772_track_files);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio181772_track_titles);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio181772_track_descriptions);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio181772_track_types);
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181772_playlist.json");
        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll. It runs the same autoplay decision as onServiceConnected, so whichever of
     * the two first finds both a playlist and a bound service consumes the autoplay flags.
     * Example: the service connects while the playlist is still loading, so nothing plays; the
     * later PLAYLIST_LOADED reply calls this method, which then plays.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        boolean adapterChanged = (recyclerView.getAdapter() == null);
        if (adapterChanged)
        {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181772));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (pendingAutoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(serviceList);

                // Plays only when the service is stopped, or paused on another list; a paused
                // track of this list is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean playing = playlist.isSameAs(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Saves the scroll position and playback info in the preferences.
     */
    private void savePlaybackState()
    {
        // Nothing is saved before onCreate has created the layout manager.
        if (layoutManager != null)
        {
            // Keep the view in the same scroll position.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (position == -1)
            {
                position = 0;
            }

            // getPreferences is the activity's own preference file, the one restoreScrollPosition
            // reads; the shuffle and repeat modes live in the separate file from getPrefs.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if (sharedPrefEditor != null)
                {
                    sharedPrefEditor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        sharedPrefEditor.putString("playerState", playlist.playerState.name());
                        sharedPrefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before the method returns.
                    sharedPrefEditor.commit();
                }
            }
        }
    }

    /**
     * Restores the scroll position from preferences.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            // Defaults to the first row when nothing was saved.
            int position = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // Back from the system write-settings screen: with permission granted and a
                // request pending, the flow goes on to the storage permission step; without it,
                // the pending request is dropped.
                if (canWriteSettings())
                {
                    // Continue the request that was waiting for the settings permission.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // We can't set the ringtone anyway, so clear the
                    // pending permission request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // An empty grantResults array, which an interrupted request produces, counts as
                // denied. The list position comes from pendingTrackIndex, stored earlier by
                // requestRingtonePermission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is re-checked on return. A manager status of EXPANDED starts a
        // new expansion; SAVED reloads the saved list with a one-day maximum age; any other status
        // leaves the list as is.
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Radio181772_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads into the same container that onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Also the word that getAnalyticsEventName lower-cases.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio181772_activity_title);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is taken from the service
     * only while trackTitleView is null, which playTrack and onStop arrange; setTrackTitle then
     * caches the view, so later calls leave the title alone.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition means unknown and shows as 0:00.
                int updatePosition = audioService.getPosition();
                String format = (updatePosition != -1)
                        ? TimeFormatter.format(updatePosition)
                        : "0:00";
                setCurrentTimeText(format);

                // Restart the progress update timer
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Starts the once-a-second progressUpdater chain only when the time view has
                    // already been looked up.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            // Buttons follow isPlaying even when the service is not active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects newPosition in this playlist and asks the service to play it. The item comes from
     * the adapter, so nothing plays before refreshPlaylistView has created one; the service is
     * then handed this playlist and a play intent with the TRACK_INDEX extra.
     */
    private void playTrack(int newPosition)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(newPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(newPosition) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(false);

            // The play intent is also reused as the bind intent when the service is not bound yet.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", newPosition);
            startService(playIntent);

            // Dropping the cached title view makes the next updateNowPlayingUi fetch the new
            // track's title.
            this.trackTitleView = null;

            // While unbound, the connection callback refreshes the UI once binding completes; when
            // already bound the refresh happens now.
            if (!serviceBound)
            {
                this.serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String titleText)
    {
        // The text is kept even when no title view exists, so it still reaches the saved instance
        // state.
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Despite its name, true hides play and shows pause; it is true only when playing and the
        // service holds this playlist.
        boolean showPlayNotPause = false;
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            showPlayNotPause = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayNotPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayNotPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike stopBlinking, starting does not need the time view to have been looked up.
     */
    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            progressBlinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time view visible, so a stop mid-blink never leaves it hidden;
        // both steps need the time view to have been looked up.
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up lazily and may be absent from the layout; the time text is
        // reset either way.
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Handles clicks on the playlist items
    @Override
    public final void onItemClick(int position)
    {
        // Don't handle clicks on separators
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Builds the context menu for a playlist item
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id is the list position and the group id the action, which
        // onContextItemSelected reads back. A null playlist or a position that isValidIndex
        // rejects gets no menu entries.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info needs a real item; a null item still gets the generic header title
                // and the other entries.
                menu.add(CONTEXTMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as hasCellularRadio reports.
            if (ringtoneEnabled && hasCellularRadio())
            {
                menu.add(CONTEXTMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXTMENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXTMENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXTMENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before bindService so a repeated onStart does not bind again
            // before the connection completes.
            serviceBinding = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this,
                    AudioService.class);
            // The START intent carries the stream player type; BIND_AUTO_CREATE creates the
            // service if it is not running.
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive. The filter lists the five actions AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The five playlist manager replies; NOT_LOADED and EXPANDED continue the load flow
            // started in onCreate.
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181772.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the player bar when the service is still bound from earlier; with audioService
        // null it does nothing.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Radio181772_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the background thread if the task is running.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Disconnect from the service so we don't leak, also from a bind not yet connected.
            unbindService(audioServiceConnection);
            // Clearing both flags lets the next onStart bind again.
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for updates.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        progressBar = null;

        // Also clears startProgressWhenReady, so a later menu creation does not restart the
        // spinner.
        stopRefreshAnimation();
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasCellularRadio()
    {
        // Assumes a phone radio when no TelephonyManager is available; otherwise PHONE_TYPE_NONE
        // means there is none.
        boolean hasCellular = true;

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            hasCellular = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasCellular;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime write-settings grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean cachedFileExists(String fileName)
    {
        // False for a null or empty name or while cacheService is null; otherwise the cache
        // service turns the name into a path, which is checked on disk.
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Aligns this playlist's current index and player state with the service's list, then hands it
     * to the service. Callers in this class pass the playlist field, so the parameter and
     * this.playlist are the same object.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist updatedPlaylist = audioService.getPlaylist();
            if (updatedPlaylist != null)
            {
                Playlist.init();
                // Index recovery runs only when the service's list differs in content yet isSameAs
                // this one; a list that is not the same returns without touching the service at
                // all.
                if (!updatedPlaylist.isEqualTo((Object) this.playlist))
                {
                    if (!updatedPlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // The service list's own index is used only if its item matches the service's
                    // current item; otherwise the current item is searched in this playlist, first
                    // by item and then by uri. Example: the playing item moved from position 3 to
                    // 5 in the new list, so indexOf returns 5. An index isValidIndex rejects, such
                    // as -1, leaves the current index alone.
                    int index = updatedPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(updatedPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                            {
                                // Not found by item, so try by uri.
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service has a list, equal or not.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.AlteZo.Radio181772.PlaylistManager.action.SAVE",
                null,
                this,
                Radio181772_PlaylistManager.class);

        intent.putExtra(
                "com.AlteZo.PlaylistManager.extra.FILENAME",
                "Radio181772_playlist.json");

        // The list reaches the manager through its static current playlist, and the SAVE intent
        // only names the file; the PLAYLIST_SAVED reply is ignored.
        Radio181772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of preference: the saved PLAYLIST_MODE, then this playlist's mode, then the
        // service's, then SEQUENTIAL. valueOf throws for a saved name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPref = getPrefs();
        String savedMode = (sharedPref != null) ? sharedPref.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service holds a list that isSameAs this one, whether or not anything is
        // playing.
        boolean isPlaying =
                (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
        );
        return isPlaying;
    }

    private void startRefreshAnimation()
    {
        // If the menu item doesn't exist yet, start the animation
        // when the options menu is created.
        boolean waitForCreateOptionsMenu = true;
        // expandActionView on the refresh item shows the spinner; when the item does not exist yet
        // the flag asks onCreateOptionsMenu to do it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            waitForCreateOptionsMenu = false;
        }
        startProgressWhenReady = waitForCreateOptionsMenu;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // GettingTrackInfo is written only while a fetch is under way, so a null read in onCreate
        // means no fetch.
        if (gettingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the info dialog shows; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and the service reference dropped; unbinding already happened
        // in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon; with sharing off it is
        // removed.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // With the refresh action the item is kept and any spinner requested earlier starts now
        // that it exists; without it the item is removed and refreshMenuItem cleared.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the animation that was requested before the menu existed.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId)
        {
            // Share text order: the service's now-playing title unless empty or the no_track
            // placeholder, plus the uri of a remote current item; else the listening text of this
            // list's current item; else a line naming the app. Example: title T with a remote item
            // at U gives listening_to(T), a space, then U.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.isActive())
                {
                    String playTitle = audioService.getNowPlayingText();
                    if (playTitle != null && playTitle.length() > 0)
                    {
                        String noTrackString = getString(R.string.no_track);
                        if (!playTitle.equals(noTrackString))
                        {
                            shareText = getString(R.string.listening_to, playTitle);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
                // Save the current scroll position
                savePlaybackState();

                // Re-expands from the resource arrays after the scroll position is saved, so the
                // refreshed list reopens where it was.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                // Marked unhandled after switching, so the superclass also receives the shuffle
                // item.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            default:
                // Let the superclass do the work.
                handled = false;
                break;
        }

        // Unhandled items go on to the superclass.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Updates the service, this playlist and the REPEAT_MODE preference; a null or empty
     * toastMessage, as the menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null)
            {
                sharedPrefEditor.putString("REPEAT_MODE", mode.name());
                sharedPrefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and directly on the service's playlist object, then saves
     * PLAYLIST_MODE, which getPlaylistMode reads on later loads.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null)
        {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null)
            {
                sharedPrefEditor.putString("PLAYLIST_MODE", mode.name());
                sharedPrefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Builds title (artist, album, year) with empty parts skipped, adds a remote item's uri, and
     * wraps it in the listening_to string. Example: title T, artist A, no album, year Y and remote
     * uri U give T (A, Y) U. Without a title only a non-empty uri is used; with neither the result
     * is empty, which callers replace with the app name.
     */
    private String getListeningText(AudioItem item)
    {
        String format = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            format = item.title;
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
                format += " (";
                if (hasArtist)
                {
                    format += item.artist;
                    if (hasAlbum)
                    {
                        format += ", " + item.album;
                    }
                    if (hasYear)
                    {
                        format += ", " + item.year;
                    }
                }
                else if (hasAlbum)
                {
                    format += item.album;
                    if (hasYear)
                    {
                        format += ", " + item.year;
                    }
                }
                else if (hasYear)
                {
                    format += item.year;
                }
                format += ")";
            }

            if (item.isRemote())
            {
                if (format.length() > 0)
                {
                    format += " ";
                }
                format += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0)
        {
            format = item.uri;
        }

        return (format.length() > 0) ? getString(R.string.listening_to, format) : "";
    }

    /**
     * Stores the request before asking, because the answer arrives later in onActivityResult. The
     * positive button opens the system write-settings screen for this package; negative, any other
     * button and cancel all drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Save the request code and track index so that
        // when we return from the settings activity, we can continue on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Didn't agree
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask the user to allow writing system settings.
                                Intent permissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.AlteZo"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                // Didn't agree
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Didn't agree
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(
            String error,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons and tells them apart by its which argument.
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(error)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        // Show the dialog
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Step after write settings: if storage write permission is missing, a rationale dialog or the
     * system prompt runs and onRequestPermissionsResult finishes the job; if already granted, the
     * ringtone is set at once and the pending request is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // Save the request code and track index so that
        // when we return from the permission request, we can continue on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed if the system says we should.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Didn't agree
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds requestCode here, so the
                                        // result maps back to the right ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Radio181772.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        // Didn't agree
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // Didn't agree
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes map to ringtone types by switch, since their values differ (3 becomes
            // 4 for alarms).
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows a toast and stops. On success the item, the
     * playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            String why = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, why, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null)
            {
                // A live stream can't be set as a ringtone.
                if (item.type.isLiveStream())
                {
                    String why = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, why, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasCellularRadio() && type == RINGTONE_TYPE_RINGTONE)
                {
                    // No phone, so no ringtone
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);

                setRingtoneIntent.putExtra(
                        "com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                setRingtoneIntent.putExtra(
                        "com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three ringtone type values have a name; any other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeResId = 0;
        switch (type)
        {
            case RINGTONE_TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }
        return getString(typeResId);
    }

    // Handles clicks on the player controls
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.AlteZo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Prev and next go through the service only when it holds this playlist; otherwise
                // they just move this list's selection and redraw the highlight without playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            // Change the track highlight
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);

                            // Change the track highlight
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Anything other than SEQUENTIAL counts as shuffling, so the toggle then switches
                // back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // A missing mode counts as OFF; the cycle goes OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode
                            : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from getPreferences, that holds the shuffle and
        // repeat modes.
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    // Handles context menu item selections. The menu is created in onCreateItemContextMenu.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id is the list position set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                // Track info stores the item and shows the progress dialog; onPrepareDialog then
                // starts the fetch.
                case CONTEXTMENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            gettingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Ringtone actions ask for write-settings permission first when it is missing and
                // only after that for storage permission.
                case CONTEXTMENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXTMENU_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXTMENU_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(REQUEST_SET_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                // Shares the track's listening text, or a line naming the app when the track gives
                // none.
                case CONTEXTMENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null)
                            {
                                String shareText = getListeningText(trackItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Builds a PLAY intent for the track, wraps it in a PendingIntent and asks the
                // cache to download the file and fire it when done. A separate load PendingIntent
                // lets the service reload this playlist by itself.
                case CONTEXTMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            // Id for the pending intent that starts playing after the download.
                            final int playIntentId = IdGenerator.next();

                            Playlist savePlaylist = playlist;
                            String title = trackItem.title;

                            Intent intent = new Intent(
                                    "com.AlteZo.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            intent.putExtra(
                                    "com.AlteZo.extra.TRACK_INDEX",
                                    position);

                            intent.putExtra(
                                    "com.AlteZo.extra.PLAYER_TYPE",
                                    PLAYER_TYPE_STREAM);

                            if (savePlaylist != null)
                            {
                                intent.putExtra(
                                        "com.AlteZo.extra.PLAYLIST_ID",
                                        savePlaylist.id);
                            }
                            intent.putExtra(
                                    "com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio181772_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.AlteZo.extra.TITLE", title);
                            }

                            // Lets the audio service load the playlist itself.
                            Intent loadIntent = Radio181772_PlaylistManager.createLoadIntent(this,
                                    "Radio181772_playlist.json");
                            // Each PendingIntent gets a new request code from IdGenerator.next(),
                            // so pending intents that would otherwise match are kept apart instead
                            // of sharing one.
                            intent.putExtra(
                                    "com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    playIntentId,
                                    intent,
                                    0);

                            if (playIntent != null)
                            {
                                // Start caching the item and play it when it's done
                                if (cacheService != null)
                                {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD intent carries the uri, the autoplay flag and the
                                    // play PendingIntent.
                                    cacheService.download(trackItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.AlteZo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        // Missing, non-downloadable and live-stream items are skipped.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService == null)
                            {
                                Intent downloadIntent = new Intent(
                                        "com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                cacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // Deletes through the bound service or, when it is null, with a DELETE
                            // intent.
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(trackItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.AlteZo.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.AlteZo.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXTMENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CONTEXTMENU_GOTO_TRACK:
                case CONTEXTMENU_PLAY_TRACK:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXTMENU_PAUSE_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        // Pause acts only when the position is the current index of the list the
                        // service holds.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXTMENU_STOP_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXTMENU_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean playlistChanged = false;
                        // For the current track the service rewinds and the cached progress
                        // resets; for any other track only the cached progress resets, which needs
                        // the cache service. Either way a change redraws the list.
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoPlay(false);
                            audioService.rewind();
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            playlistChanged = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                                playlistChanged = true;
                            }
                        }

                        // Refresh the list to show the change.
                        if (playlistChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        // If we didn't handle it, call super.
        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills it for every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                // Show an indeterminate progress bar.
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a fresh one; with no task running nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a later save records
                            // the dialog as closed.
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // No longer showing the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so a fetch starts each time the progress dialog appears.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackItem != null)
                {
                    final AudioItem item = gettingTrackItem;
                    // Live streams get a status query unless their uri equals lastBadHtml, in
                    // which case an empty status goes straight to showTrackInfo.
                    if (item.type.isLiveStream())
                    {
                        // Query the stream status unless it already failed for this stream.
                        if (isNewBadHtml(item.uri))
                        {
                            StreamInfoCallback callback
                                    = new StreamInfoCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastStatus.empty());
                        }
                    }
                    else
                    {
                        AssetInfoCallback callback = new AssetInfoCallback(this, item);
                        // Assets are opened from the app's assets with the playlist folder as a
                        // prefix; other items are fetched over HTTP.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder f and uri a.mp3 open f/a.mp3; a null or empty
                                // folder opens the uri as is.
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the fetch state and posts the error
                                // runnable, so it runs after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        // With no item the error is posted rather than run at once, letting the
                        // dialog finish preparing first.
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is true; each section shows its
                // heading, line and text when its value is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            text = trackInfoTitle;
                        }
                        else
                        {
                            // A missing title shows a placeholder string instead.
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scTextView != null)
                        {
                            scTextView.setText(trackInfoShoutcast);
                            scTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scTextView != null)
                        {
                            scTextView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descTextView != null)
                        {
                            descTextView.setText(trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Only the description section restores the scroll offset, and
                                // only when its text view and scroll view exist.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descTextView != null)
                        {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    private boolean isNewBadHtml(String badHtml)
    {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        return (badHtml != null) && !badHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the UI thread replaces the progress dialog with the
     * info dialog filled from the item and the stream status.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        // Hide the progress and show the results on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    // Without a status the title is the item's own and the stream text is blank.
                    // With one, a non-empty song title is appended after two line separators, and
                    // the stream text lists online state, listeners, peak, maximum and bitrate on
                    // separate lines.
                    if (status == null || status == ShoutcastStatus.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String songTitle = status.getSongTitle();
                        trackInfoTitle = (songTitle.length() > 0)
                                ? (item.title + newline + newline + songTitle)
                                : item.title;

                        // status.streamStatus is read as a flag: any nonzero value shows as online.
                        trackInfoShoutcast = getString((status.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline))
                                + newline +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, status.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners, status.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    // Artist, album and year are always blank on this screen; the description
                    // comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens at the top.
                    trackInfoScrollY = 0;

                    // Records that the dialog is showing so its scroll position can be saved.
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
