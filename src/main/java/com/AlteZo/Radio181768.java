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
 * Serves as the click listener for its own control buttons and as both the row-click and
 * context-menu listener of the AudioListAdapter that refreshList creates with this activity as
 * context.
 */
public class Radio181768
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity and the "material" tag.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    // Bound audio service
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; stops onStart from binding twice and lets
     * onStop unbind even when onServiceConnected has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Null until onServiceConnected and cleared again in onDestroy; every use in this class checks
     * it first, or goes through isPlayingThisPlaylist, which checks it.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart, then unregistered and nulled in
     * onStop, so a non-null value also means "currently registered".
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    // AudioCacheService stuff
    private boolean cacheBound;
    /**
     * Set only by cacheConnection; while it is null, the download and delete actions in
     * onContextItemSelected start AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheBinding cacheBinding;
    /**
     * Cancelled and dropped in onStop so a background pass cannot post list updates after the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    // Core activity
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True on a fresh start that did not come from the notification; whichever of
     * onServiceConnected and refreshList first has both a playlist and the service uses it to
     * start track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * These four switches and shareOptionAllowed start true and are never changed here; they gate
     * both the context menu entries and the handlers that act on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOptionAllowed = true;
    /**
     * True when the resource arrays describe a list that must be expanded; the list then comes
     * from the playlist manager's load or expand broadcasts and is saved again in onStop. It
     * survives recreation through the "PlaylistIsExpandable" key.
     */
    private boolean playlistExpandable;

    /**
     * Set while the activity is being recreated for a configuration change; cleared in onPause().
     */
    private boolean retainingInstance;

    // UI elements
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * May stay null if the inflated controls have no seekbar; progressRunnable and the position
     * broadcast then update only the time text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColor(-1) at the end of onCreate and again by
     * onToolbarSwatchReady; the secondary tint below is derived from it.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintSecondary = -536870913;
    /**
     * Recorded once from the default display in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;
    /**
     * Built while the activity is constructed, so it belongs to the main thread; track-info
     * callbacks post through it to remove and show dialogs on that thread.
     */
    private final Handler handler = new Handler();

    // UI state
    private int autoPlayTrack = -1; // -1 means not set
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Null while the options menu is not built or when the refresh item was removed;
     * startRefreshAnimation then sets progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The trackInfo fields hold what dialog 2 shows; fillTrackInfo or the tag listener fills them,
     * and they are saved to and restored from the instance state bundle under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is about to show until its OK button or cancel clears it;
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched; parcelled as "GettingTrackInfo", so a recreated
     * activity knows a fetch was running and onCreate marks the state as restored.
     */
    AudioItem pendingTrackItem;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text rather than queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists, and saved so onCreate
     * can show it again after recreation.
     */
    private String statusText;

    /**
     * The running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last stream whose status fetch reported an error; onPrepareDialog skips the
     * network for that URL. Volatile so a write from the loader callback is seen by other threads;
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Index used to pick the activity title for the "share" text when no track info is available
    int shareIndex = -1;

    // Permission request state
    private int permissionRequestCode = -1;
    /**
     * Both this and permissionRequestCode are -1 when no sound request is pending; otherwise they
     * hold the sound code (1 ringtone, 2 notification, 3 alarm) and the playlist index across the
     * dialogs, the settings screen and the permission result.
     */
    private int permissionTrackIndex = -1;

    /**
     * On connect this connection adopts the service's playlist when it is the same list, or hands
     * the activity's list to the service when the service has none, then runs any pending
     * autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder; the service instance comes out of its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            isProgressEnabled();
            updateNowPlayingUi();
            // Reconnecting to a service paused on this same playlist restarts the blinking elapsed
            // time, matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                blinkStart();
            }
            if (playlist != null && audioService != null)
            {
                // A null or empty service playlist is treated as "nothing loaded", so the
                // activity's list is given to the service in the else branch.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same list: the activity adopts the service's instance, so current index and
                    // player state are shared. A non-empty but different service list is left
                    // alone, and the autoplay checks below decide whether to take over.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // 3 is the player type this class sends in every PLAYER_TYPE extra and
                        // assigns on every hand-over.
                        audioService.playerType = 3;
                        // Passes false, because isCacheEnabled always returns false in this
                        // activity.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing loaded, so this activity's playlist becomes the
                    // service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // Computed after the hand-over above, so it is true whenever the service just
                // received or shared this list.
                boolean currentMatches = playlist.isSameAs(audioService.getPlaylist());
                // An explicit AutoPlayTrack index takes precedence, and both autoplay flags are
                // cleared so the return below also cancels the default autoplay.
                if (autoPlayTrack >= 0)
                {
                    // Only starts when nothing would be interrupted: the service is stopped, or it
                    // is paused on a different list. Example: paused on another station's list
                    // with autoPlayTrack 2 gives playTrack(2); paused on this list starts nothing.
                    if (audioService.isStopped() || (audioService.isPaused() && !currentMatches))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Default autoplay starts the first track under the same conditions; the flag is
                // cleared whether or not playback started.
                if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !currentMatches))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; bindRequested stays set so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at "audio_cache.dat" and merges in this activity's
     * own "Radio181768_cache.dat"; on disconnect it drops the bound state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // setCurrentFile is called before loadAndMerge so the merged entries go into the
            // current cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181768_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until the time view has been looked up by setTimeText, and the
            // visibility flag is not toggled meanwhile.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying the visibility makes each tick alternate shown and
                // hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and re-posts itself every 1000 ms only while the service is
     * playing, so pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // With a seekbar the loop is posted on it; without one the time view carries the
                // loop.
                if (seekBar != null)
                {
                    // A position of -1 means none is known; the text then reads 0:00.
                    int currentPosition = audioService.getPosition();
                    seekBar.setProgress(currentPosition);
                    if (currentPosition != -1) {
                        setTimeText(formatTime(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // The next tick is scheduled only while playing; a paused or stopped service
                    // ends the chain here.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressEnabled();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(formatTime(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    // Feature switches fixed for this activity
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    private static boolean isProgressEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Because this returns false, the setAutoPlay calls in onServiceConnected pass false.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Playlists installed by PlaylistManagerReceiver always get repeat mode OFF, whatever the user
     * chose before.
     */
    private static Playlist.RepeatMode getRepeatModeForReceiver()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Shared by the progress loop and the position broadcast so both render positions the same
     * way.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static helper, passing this activity and the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is allowed the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareOptionAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists; it is cached so the refresh
        // animation can expand and collapse its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // a refresh was requested before the menu existed, so start it now
            if (progressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode newRepeatMode;
        Playlist.ShuffleMode newShuffleMode;
        boolean handled = false;

        // Items that leave handled false fall through to super.onOptionsItemSelected after the
        // switch.
        switch (item.getItemId())
        {
            // Always shows the no_current_track message, whatever is playing.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            // The shuffle items change the mode without a toast and leave handled false, so super
            // also receives the item.
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            // The repeat items act only when a playlist exists; without one, handled stays false
            // and super receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first, then restarts expansion, which also starts the
            // refresh animation; the new list arrives later through PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stopping goes through the service's stop action intent rather than a direct call;
            // with no bound service nothing is sent, though the item still counts as handled.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // If the audio service is currently playing something, get that first.
                if (audioService != null && audioService.isActive()) {
                    // The service's text is used only when it is non-empty and not the no_track
                    // placeholder, and then wrapped in the listening_to format.
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText =
                            getString(R.string.listening_to, serviceText);
                    }
                    // For a remote item the stream URI is appended after a space, so the recipient
                    // can open it.
                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null && item0.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item0.uri;
                    }
                }
                // another option is that the user has selected a track but isn't playing it:
                else if (playlist != null && (playlist.getCurrentIndex() != -1))
                {
                    // When nothing is active but a track is selected, the share text is built from
                    // that item's tags by buildNowPlayingText.
                    AudioItem item0 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item0);
                }
                // If both sources gave nothing, the text falls back below to listening_to with the
                // app name.
                String shareText = nowPlayingText;
                // If no song info, fall back to the activity title
                if (nowPlayingText.length() == 0)
                {
                    // shareIndex is -1 unless changed, and is passed as is to
                    // ThemeResolver.getAppName.
                    shareText = getString(R.string.listening_to, ThemeResolver.getAppName(this, shareIndex));
                }
                // A plain ACTION_SEND intent with a text/plain body, started directly without a
                // chooser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Mode precedence: this activity's playlist first, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getAudioPreferences()
    {
        // One private preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the internal event name this activity uses for analytics
     */
    private static String analyticsEventName()
    {
        // Lower-cases "Radio" and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the activity type this activity reports to analytics
     */
    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Returns the friendly name this activity reports to analytics
     */
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio181768_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreListScroll()
    {
        // when we return to this activity, restore the list to the saved scroll position
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Written by saveListPosition; 0 on first use, so a new install starts at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Called on pause and before a refresh; stores the first fully visible row together with the
     * playlist's player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example an empty list or no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stored by enum name, so a renamed state constant would no longer match
                        // the saved value.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before pause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the current playlist to the list, restores the scroll, then runs any pending autoplay
     * under the same rules as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        // reuse the existing list adapter, or build a new one
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, as row-click listener and as context-menu
            // listener; rows use the audio_list_row_radio181768 layout.
            AudioListAdapter listAdapter = new AudioListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_radio181768);
            recyclerView.setAdapter(listAdapter);

        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(playlist);
        }
        // Restores after the adapter has data, so the saved index refers to real rows.
        restoreListScroll();

        // Autoplay needs both the playlist and the bound service; if either is missing, the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 4 with the service stopped plays track 4, then both flags are
            // cleared through the fall-through to the end.
            if (autoPlayTrack >= 0) {
                boolean currentMatches = playlist.isSameAs(audioService.getPlaylist());

                // If current is stopped, or if current is paused on another playlist, play this one.
                if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
                    playTrack(autoPlayTrack);
                }
                // Prevents repeated autoplays when refreshList runs again after a load or an
                // expansion.
                autoPlayTrack = -1;  // prevent repeated autoplays

            } else if (autoPlayPending) {
                boolean currentMatches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentMatches)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay requested nothing else needs doing.
                return;
            }

            // Reached from either autoplay branch, so a consumed AutoPlayTrack also cancels the
            // default autoplay.
            autoPlayPending = false;
        }
    }

    /**
     * False for a null URL or for the URL that failed last time, so onPrepareDialog only contacts
     * stream servers that have not just failed.
     */
    private boolean differsFromLastBad(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Applies the mode to both the activity's and the service's playlists, which may be the same
     * object, persists it, and shows msg when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        // Either playlist may be missing; each is updated only when present.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        // The service's playlist is read only when the service is bound.
        if ( audioService != null ) audioServicePlaylist=audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE in the shared audio preferences file.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist field is set
     * directly; both are then saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null) {
            // Updated even when the service is playing a different list.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name; a null mode here would fail on name().
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Ignores null or empty text; otherwise updates and re-shows the single shared toast.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // The toast is created lazily with empty text, and its text is replaced on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The same listener receives both buttons, so it must switch on the which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Uses the support AlertDialog with the system OK and Cancel labels.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Return {@code true} if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False whenever either side is missing; AudioServiceReceiver uses it to ignore broadcasts
        // about other lists.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the name to a path through the cache service and checks that the file exists; false
     * with no service or an empty name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles each cached playlist entry with the files on disk, the
     * network rules and the current playback, and redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Used without a null check in doInBackground, so it must be set before execute.
         */
        Radio181768 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With no playlist or no cache service the pass changes nothing and returns false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ( (currentPlaylist != null) && (activity.audioCacheService != null) )
            {
                // Both network rules are read once at the start and applied to every item in this
                // pass.
                final boolean allowToPlay = NetworkState.isCacheAllowed();
                final boolean allowToSave = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // True when the service's playlist is this list; otherwise an empty item
                    // stands in as the current one, so no entry counts as current.
                    final boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The empty sentinel makes isSameAs false for every entry when another list is
                    // playing.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int nItems = activity.playlist.size();
                    for (int i = 0; ( i < nItems ) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        // Marks the entry the service is playing, used to keep its PLAYING or
                        // STREAMING state and to reflect it below.
                        final boolean isCurrentUri = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(url))
                        {
                            CacheItem cacheItem =
                                activity.audioCacheService.getCacheItem(url);
                            // A saved entry stays saved only if playing from cache is allowed and
                            // its file still exists; otherwise the saved mark is removed.
                            if (cacheItem.saved)
                            {
                                // Saved file was removed: no longer mark it as saved
                                if (!(allowToPlay && activity.cachedFileExists(cacheItem.path)))
                                {
                                    activity.audioCacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                // A finished download whose file exists becomes saved; one whose
                                // file is gone, or that may not be played from cache, goes back to
                                // NONE.
                                if (allowToPlay && activity.cachedFileExists(cacheItem.path))
                                {
                                    activity.audioCacheService.setItemSaved(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                }
                                // Set for both outcomes, so the list is redrawn after either
                                // change.
                                changed = true;
                            }

                            // Read after the updates above, so the queue and stop checks act on
                            // the entry's state as the cache item reports it now.
                            CacheItem.State itemState = cacheItem.state;
                            // Waiting entries start downloading when downloads are allowed, but
                            // only for downloadable items that are not live streams.
                            if (allowToSave && (itemState == CacheItem.State.QUEUED))
                            {
                                // Idle QUEUED items are downloaded
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if (
                                ((itemState == CacheItem.State.PLAYING) || (itemState == CacheItem.State.STREAMING)) &&
                                (!isPlaying || !isCurrentUri) )
                            {
                                // Example: an entry left PLAYING from an earlier track while the
                                // service now plays another becomes STOPPED.
                                activity.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // Reflect the playback state of the current item
                        if (isPlaying && isCurrentUri)
                        {
                            // The current entry shows STREAMING or PLAYING depending on how the
                            // service is playing it.
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemState(url,
                                    activity.audioService.isStreaming() ?
                                    CacheItem.State.STREAMING :
                                    CacheItem.State.PLAYING);
                            }
                            else
                            {
                                // Neither playing nor paused, for example stopped or preparing:
                                // the entry is left as it is and changed is not set.
                                if (!activity.audioService.isPaused()) continue;
                                activity.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
                            }
                            // Reached after setting PLAYING, STREAMING or PAUSED, so the list is
                            // redrawn.
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved and downloaded reconciliation runs;
                    // the queue and playback-state steps are skipped.
                    final int nItems = activity.playlist.size();
                    for (int i = 0; ( i < nItems ) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.uri;
                        if (activity.audioCacheService.isCached(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.saved)
                            {
                                // A saved entry whose file is still usable needs no change;
                                // otherwise falls through to clearing the saved mark.
                                if (allowToPlay && activity.cachedFileExists(cacheItem.path)) continue;
                                activity.audioCacheService.setItemSaved(url, false);
                            }
                            else
                            {
                                // Only finished downloads are examined in this branch.
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) continue;
                                if (allowToPlay && activity.cachedFileExists(cacheItem.path))
                                {
                                    activity.audioCacheService.setItemSaved(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                }
                            }
                            // Any cached entry that reaches this point had its saved mark or state
                            // changed.
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The boolean is boxed into the task result and unboxed again by onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass; a cancelled task or a pass without changes
         * leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Also checks the recycler, since the activity may have no list view at this point.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another list still shows the play button here.
        final boolean toPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if ( toPlay ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if ( toPlay ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color"; if the theme has none, toolbarTint
     * keeps its previous value. The tint is then applied to the play, pause and stop icons and to
     * the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        // Example: onCreate passes -1, so the toolbar_theme attribute's text color becomes the
        // tint when that attribute is set.
        if (color == -1)
        {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = color;
            }
        }
        else
        {
            toolbarTint = color;
        }
        // The secondary tint starts equal to the main tint and is replaced by the theme's
        // secondary color when a toolbar theme exists.
        toolbarTintSecondary = toolbarTint;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTintSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTint);
        }
        // Views are looked up every time rather than through the cached fields, so this also works
        // before those fields are filled.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(toolbarTint);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(toolbarTint);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Maps RingtoneManager's type constants to a label: TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4; any other value throws.
     */
    private String soundLabel(int soundType)
    {
        int stringId = 0;
            switch (soundType) {
                // These codes are RingtoneManager types, not the 1, 2 and 3 request codes used by
                // requestSoundPermission.
                case 1: stringId = R.string.ringtone; break;
                case 2: stringId = R.string.notification_sound; break;
                case 4: stringId = R.string.alarm_sound; break;
                // Any other type throws IllegalArgumentException, so callers must pass one of the
                // three RingtoneManager types.
                default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
        return getString(stringId);
    }

    /**
     * True only in the fully mounted state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, external storage, the playlist, a valid index, that the item is not a live
     * stream, and, for ringtones, telephony; then hands the item, its folder and the type to
     * SetRingtoneService.
     */
    private void setAsSound(final int index, int soundType)
    {
        // Every failed check shows a toast and returns without starting the service.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundLabel(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index, such as the -1 used when no request is pending, leaves item null
        // and ends with the could-not-get-item toast.
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream can't be used as a sound
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, soundLabel(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // A ringtone makes no sense on a device without telephony
        if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE))
        {
            // Applies only to TYPE_RINGTONE; notification and alarm sounds are still set on
            // devices without telephony.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The outcome comes back as RINGTONE_SET or ERROR broadcasts handled by
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item travels as a parcelable extra together with the playlist's folder.
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Below API 23 no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;
        // Settings.System.canWrite exists from API 23 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device out.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Tablets without a radio report PHONE_TYPE_NONE and so get no ringtone entry in the
        // context menu.
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen;
     * onActivityResult with code 50 resumes the request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int index)
    {
        // Stored before the dialog, since the result arrives in a later callback.
        permissionRequestCode = soundType;
        permissionTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants this package permission to
                        // modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in the URI is fixed and must match this app's package
                        // for the settings page to open on it.
                        intent.setData(Uri.parse("package:com.AlteZo"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel, any other button and a back-press all clear the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                }
            }
        };

        // Dismissing the dialog with back or an outside tap also clears the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Request 50 returns from the write-settings screen; if the permission is now granted, the
     * stored request goes on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The result code is ignored; canWriteSettings checks the real permission state
            // instead.
            case 50: // write settings request
                if (canWriteSettings())
                {
                    // Both stored values must still be set, which fails if a dialog cleared them
                    // meanwhile.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                        requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every request code still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE, then calls setAsSound. The
     * sound code doubles as the permission request code, which onRequestPermissionsResult maps
     * back.
     */
    private void requestSoundPermission(final int soundType, final int index)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = index;

        // When the permission is missing, the system dialog's answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform wants a rationale, the dialog explains first, and only OK triggers
            // the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code rather than the soundType argument, because
                                // the dialog callback runs later.
                                ActivityCompat.requestPermissions(Radio181768.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, listener, cancelListener);

            }
            else
            {
                // The request code is 1, 2 or 3, so onRequestPermissionsResult knows which sound
                // type to set.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            }
        }
        else
        {
            // We already have the permission
            switch (soundType)
            {
                // Request codes 1 to 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
                // last of which is 4.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                // An unknown code sets nothing but still clears the pending request below.
                default:
            }
            // Cleared only on this immediate path; the asynchronous paths clear in their own
            // callbacks.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }

    }

    /**
     * Maps request codes 1 to 3 back to a sound type and applies it to the stored track index when
     * the first permission was granted; other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // RINGTONE
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses permissionTrackIndex, stored before the system dialog was shown.
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: // NOTIFICATION
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: // ALARM
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not, so a stale index cannot be reused.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Starts the playlist manager service to rebuild the list from the track resource arrays and
     * save the result; the new list arrives through PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent(
                "com.AlteZo.Radio181768.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio181768_PlaylistManager.class);

        // The expander builds an empty playlist carrying this screen's key, source, modes and
        // owner class, which the manager then fills.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Radio181768/radio_playlist_44";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The owner is the runtime class name, so the service can tell which screen the list
        // belongs to.
        playlistExpander.ownerClassName = this.getClass().getName();

        // The playlist manager needs the playlist before the service is started
        Radio181768_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Only resource ids are passed; the manager reads the arrays itself.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",R.array.Radio181768_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",R.array.Radio181768_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Radio181768_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio181768_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181768_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so a later start can load
        // it instead of expanding again.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh item, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Routes the control buttons: play, pause and stop go to the service as action intents,
     * previous and next go either to the service or to the local selection, and the indicators
     * toggle shuffle and repeat.
     */
    @Override
    public void onClick(View view)
    {
        int id;

        if (view != null)
        {
            id = view.getId();
            if ( id == R.id.play )
            {
                // Without a bound service play does nothing.
                if (audioService != null)
                {
                    // Hands this list to the service before sending play, so the index extra
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.AlteZo.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if ( id == R.id.stop )
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if ( id == R.id.prev )
            {
                // When the service plays this list, previous goes through the service; otherwise
                // only the highlighted row moves.
                if ( isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Only the selection changes; nothing starts playing.
                    playlist.previous();     // select previous one explicitly
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                // Same split as previous: the service's next action, or a manual advance of the
                // local selection.
                if ( isPlayingThisPlaylist() ) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // MANUAL marks the step as user-driven for Playlist.advance.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( (id == R.id.indicator_shuffle) || (id == R.id.indicator_repeat) )
            {
                if ( id == R.id.indicator_shuffle )
                {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else
                {
                    // Cycle to next repeat mode
                    Playlist.RepeatMode newRepeatMode;
                    // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each.
                    switch (repeatMode)
                    {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Item ids are playlist indexes, as set in onCreateItemContextMenu, and group ids choose the action.
     * An item id of -1 carries no index and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are playlist indexes, so any non-negative value is an index into the current
        // list.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id names the action: 6 track info, 1 to 3 the sound types, 4 share, and 11 to
        // 19 download, playback and cache actions.
        int groupId = item.getGroupId();
        // Track info is handled first and always consumes the item, even with no playlist.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    pendingTrackItem = selectedItem;
                    // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                    // pendingTrackItem.
                    showDialog(3);
                }
            }
            return true;
        }

        // Any group not listed returns super's answer from the default case.
        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // With write-settings access, go straight to the storage step; otherwise ask
                    // for write-settings first, and onActivityResult resumes.
                    if (canWriteSettings()) requestSoundPermission(1, itemId);
                    else requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings()) requestSoundPermission(2, itemId);
                    else requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings()) requestSoundPermission(3, itemId);
                    else requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // An item with no title or URI formats to the same text as
                            // listening_to with an empty argument, so the app name is shared
                            // instead.
                            String shareText = nowPlayingText.equals(getString(R.string.listening_to, ""))
                                ? getString(R.string.listening_to, ThemeResolver.getAppName(this, shareIndex))
                                : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PendingIntent wrapping the play request is handed to the cache
            // service, which can fire it once the download is finished.
            case 11:
                // download and play when done
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // A fresh request code per call keeps this PendingIntent from matching,
                        // and replacing, an earlier one.
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        // Targets AudioService directly with the PLAY action, track index, player
                        // type and playlist id, since the activity may be gone by the time it
                        // fires.
                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio181768_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                        }
                        // The nested load intent lets the service reload this screen's playlist
                        // file before playing.
                        Intent loadIntent = Radio181768_PlaylistManager.createLoadIntent(this,
                            "Radio181768_playlist.json");
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means an existing matching PendingIntent would be reused; the
                        // unique request code avoids that.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null)
                        {
                            // A bound cache service takes the request directly; otherwise the same
                            // data goes in a DOWNLOAD intent with autoplay set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, service);
                            }
                            else
                            {
                                // The DOWNLOAD intent is started through the application context.
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Download only: the same two routes as above, without an autoplay intent.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling works only with a bound cache service; without one the item is
                    // ignored.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen index.
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop act only when the chosen row is the service's current item in
                    // this list.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // reset song
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // The current track is rewound in the player and its stored progress reset;
                    // any other track only has its stored progress reset to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Without a bound cache service, a track that is not current cannot be
                        // reset, so nothing changes.
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a reset happened.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete from cache
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCacheFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Saves this activity's current playlist to the JSON file; the manager's PLAYLIST_SAVED reply
     * needs no handling here.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent(
                "com.AlteZo.Radio181768.PlaylistManager.action.SAVE",
                null, this, Radio181768_PlaylistManager.class);
        // The same file name is used by loadPlaylist and expandPlaylist, so a save is what the
        // next load reads.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181768_playlist.json");
        // Save the current playlist rather than the one we started with
        Radio181768_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Back from stopped: an expandable list is expanded again if its last status was EXPANDED, or
     * reloaded from the saved file when it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Fixed playlists need nothing here; they were built from resources in onCreate.
        if (playlistExpandable)
        {
            // If EXPANDED, expand the list again; if SAVED, load the saved file (if not too old)
            AdLoader.refresh();
            // The status is whatever the playlist manager last recorded for this screen.
            PlaylistStatus status =
                Radio181768_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(86400000L); // 1 day max age
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to load the saved JSON file; it answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.AlteZo.Radio181768.PlaylistManager.action.LOAD",
            null, this, Radio181768_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181768_playlist.json");
        // The age limit is passed through unchanged; onCreate sends 0 when restoring a shown or
        // pending track info, and one day otherwise.
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
        // Result processed by receiver
    }

    /**
     * Builds the controls and the list, restores saved state, works out autoplay, then either
     * requests an expandable playlist from the manager or builds a fixed one directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181768_activity_title);

        // Inflate the music controls into their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated before the buttons are looked up, because the buttons live in
        // the inflated layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            // If nothing could be inflated, the stub is hidden so it takes no space.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Button clicks
        if (playButton == null) {
            // The cached fields may already be set by a lookup in an earlier call, so each is
            // looked up only when null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain the recycler view; no null check is made.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the list's own size, which lets RecyclerView skip
        // relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        // Restores the state written by onSaveInstanceState; restored is true only when a
        // track-info fetch was running.
        if (savedInstanceState != null)
        {
            // Restore state saved when the activity was killed
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Used below to skip the one-day age limit, so a list being recreated is loaded
            // whatever its age.
            restored = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title text again right away.
            if (statusText != null) setTrackTitle(statusText);

            // Restores a refresh animation that was deferred until the menu existed.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay
        boolean fromNotification;
        Intent i = getIntent();
        if (i != null) {
            // -1 when the launching intent does not name a track.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            // Starts from the notification do not trigger the default autoplay.
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        else fromNotification = false;

        // On a fresh start that didn't come from the notification, autoplay the first item
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so no new request is made.
        if (!Radio181768_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio181768_track_types,
                R.array.Radio181768_track_files);
            if (playlistExpandable)
            {
                // Show the refresh option so user can explicitly trigger expansion of list
                needRefreshAction = true;
                // 0 is the limit used when restoring a recreated screen with track info, so the
                // saved file is loaded whatever its age.
                long maxAge = 0;
                // A fresh start only accepts a saved list up to one day old.
                if (!restored && !showingTrackInfo)
                {
                    maxAge = 86400000L; // 1 day
                }
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.key = "Radio181768/radio_playlist_44";
                // Fixed lists are built directly from the four resource arrays without the
                // manager.
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                    R.array.Radio181768_track_files, R.array.Radio181768_track_titles,
                    R.array.Radio181768_track_descriptions, R.array.Radio181768_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = this.getClass().getName();

                // The finished playlist is shown at once; refreshList also runs autoplay if the
                // service is already bound.
                playlist = trackExpander.build();

                // With the service not yet bound, autoplay waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // The playlist is already being loaded or expanded
            if (savedInstanceState == null)
            {
                // Only a fresh start needs to compute these; after recreation the restored values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181768_track_types,
                    R.array.Radio181768_track_files);
            }
            // Shows progress if the running job is an expansion rather than a load.
            if (Radio181768_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Let the volume buttons control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is assumed present; only the display may be null.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // apply the default toolbar colors
        applyToolbarColor(-1);
    }

    /**
     * Cancels any running info fetch and drops references before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        // Cancelling with true also interrupts the loader's background thread.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped so nothing touches it after destruction.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Runs after super.onPause, while the layout manager still holds the list state.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded on each start, so a change made elsewhere takes effect on return.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; BIND_AUTO_CREATE creates the service if it is not running, and the
        // connection arrives later in serviceConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            // The START action intent is used only to bind; the service is not started by this
            // call.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already registered; these broadcasts stay within
        // this app's process.
        if ( audioReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.AlteZo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The audio receiver handles state, now-playing text, position, track changes and
            // errors.
            if ( audioReceiver != null ) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // The playlist receiver handles load, not-loaded, saved, expanded and error replies from
        // the manager.
        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.AlteZo.Radio181768.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // attach the UI to the ongoing playback, if any
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable list, cancels background work, unbinds the service and unregisters every
     * receiver registered in onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so an in-progress job is not
        // interrupted.
        if ( playlistExpandable && !Radio181768_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylist();
        }

        // The sync task is cancelled with interrupt before its result can post.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either bound or only requested, since a bind that has not yet connected
        // still needs unbinding.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next lookup find fresh views; updateNowPlayingUi
        // also uses the null title view as the cue to set the title again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred animation.
        stopRefreshAnimation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every field that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only saved while a fetch is running; onCreate treats its presence as the "restored"
        // case.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing, so it can be restored
        // after recreation.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called with the toolbar's swatch colors; a background of -1 leaves the controls' color
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background color was found.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // Looks up the controls' container by the stub's id and assumes it is a LinearLayout.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The foreground may be -1 too, and then the toolbar theme's text color is used.
        applyToolbarColor(foregroundColor);
    }

    /**
     * Expands the refresh item's action view to show progress; with no menu yet, progressWhenReady
     * asks onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation()
    {
        // The menu may not be built yet, for example during onCreate.
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu build does not
     * start the animation.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the service's playlist in line with the given playlist and hands it to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new list is handed over unchanged.
            if (servicePlaylist != null)
            {
                Playlist.init();
                // Callers assign the field playlist to newPlaylist just before calling, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service playing a different list keeps it; the method returns without
                    // touching the service.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the one actually playing;
                    // otherwise the item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Example: the service plays item X that sits at 5 in the new list;
                            // indexOf gives 5, or indexOfUri finds X's URI when the object itself
                            // differs.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // Falls back to matching by URI when the item object is not found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's play state so rows show the right state for the current
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached in both cases, so the service always ends with newPlaylist unless the early
            // return fired.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Nothing to show for either result; the service reports it itself
            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Handles playlist manager replies: installs a loaded or expanded list, expands when nothing
     * was saved, and stops the refresh animation on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // currentMatches is computed before the playlist is replaced, so it describes whether
            // the service was playing the old list.
            if ("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean currentMatches = true;
                // No service counts as not matching; a service with no playlist counts as
                // matching.
                if ( (audioService == null) || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)) )
                {
                    currentMatches = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
                // Read before the field is replaced, so the old list's shuffle mode carries over
                // to the new one.
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Radio181768_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    // The manager keeps the loaded list as its static current playlist, and that
                    // instance becomes this activity's.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merges first, so the service's current track carries over before the list is
                    // shown and saved.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back to the file after the merge.
                    savePlaylist();
                    // If the service was on the old list, it is switched to the new instance.
                    if (currentMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSyncEnabled();
                    isProgressEnabled();
                    // A state broadcast may have been missed while the list was loading
                    updateNowPlayingUi();
                    // A service paused on this list makes the elapsed time blink, as
                    // onServiceConnected does.
                    if ( (audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused) )
                    {
                        blinkStart();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // no saved list exists, so get a new one
                expandPlaylist();
            }
            else if ( "com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Same steps as a load, except that nothing is saved here, because the manager was
                // asked to save after expanding.
                boolean currentMatches = true;
                if ( (audioService == null) || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)) )
                {
                    currentMatches = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatModeForReceiver();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Radio181768_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (currentMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Always runs, even when no playlist was delivered, so the refresh progress never
                // stays on.
                stopRefreshAnimation();
            }
            else if ( !"com.AlteZo.Radio181768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.AlteZo.Radio181768.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // The status extra names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if ( status != null )
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch ( statusValue )
                    {
                        // Only an expansion error needs a UI change here.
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

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about a playlist other than ours
            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            // The state extra must name an AudioService.PlayerState constant; valueOf throws on
            // null or unknown names.
            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // After each state the list is redrawn below so rows show the new state.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing shows the pause button and zeroes the progress before the first
                    // position arrives.
                    case Preparing:
                        if ( audioService != null ) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        blinkStop();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress and shows play.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        blinkStop();
                        // The title is blanked unless it already shows the no_track text, which is
                        // left as is.
                        if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;

                    // Playing restarts the progress loop through updateNowPlayingUi and stops any
                    // blinking.
                    case Playing:
                        isCacheSyncEnabled();
                        isProgressEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        blinkStop();
                        break;

                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkStart();
                        break;

                    default:
                        break;
                }
                // Assumes the recycler exists, which onCreate guarantees.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
            {
                // A seek moves both the bar and the time text; without a bar only the text
                // changes.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(formatTime(newPosition));
                }
                else
                {
                    isProgressEnabled();
                    int newPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(newPosition));
                }
            }
            else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText =
                    intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Playback is stopped: keep the title blank instead of showing stale text
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)) )
                        nowPlayingText = "";
                }
                // Also stores the text in statusText for saving.
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
                && "com.AlteZo.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Records the text even when no title view exists, so it can be saved and shown later.
     */
    private void setTrackTitle(String string)
    {
        // onSaveInstanceState writes this as "StatusText".
        statusText = string;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(string);
        }
    }

    /**
     * Starts the shared blink timer that toggles the elapsed time's visibility.
     */
    private void blinkStart()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops only once the time view exists, and then makes it visible again, since the timer may
     * have left it hidden.
     */
    private void blinkStop()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // make sure it is visible again
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seekbar, looking it up if needed, and resets the text to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Looks up the time view on first use and after onStop; the text is skipped if the layout has
     * none.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Creates dialog 2, the track details, and dialog 3, the fetch progress; both are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:  // track info dialog
                // A new view per creation, which replaces the field that onPrepareDialog and
                // onSaveInstanceState read.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both end the showing state, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case 3:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // the user may cancel fetching the track info
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling stops the running fetch and removes dialog 3, so the next
                            // request creates and prepares it again.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                // Managed dialogs are cached; removing it means the next
                                // showDialog(3) creates it again.
                                removeDialog(3);
                            }
                        }
                    });
                break;

            // Unknown ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Example: title "Song", artist "Band", no album and comments "Live" give "Song (Band, Live)".
     * Album only gives "Song (Album)". When isRemote is true, a space and the URI follow.
     * With no title, the URI alone is used. The text is always passed through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            // An item without a title shares its URI instead, per the else branch below.
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;
                String albumName = item.album;
                // The item's year field supplies the "comments" part of the text.
                String trackComments = item.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveComments = trackComments != null && trackComments.length() > 0;
                if ( haveArtist || haveAlbum || haveComments )
                {
                    // Example: title "Song" with comments "Live" only gives "Song (Live)".
                    String details = trackTitle + " (";
                    if (haveArtist)
                    {
                        details += artistName;
                        if (haveAlbum)
                            details += ", " + albumName;
                        if (haveComments)
                            details += ", " + trackComments;
                    }
                    else if (!haveAlbum)
                    {
                        // Only the comments are present, so they fill the parentheses alone.
                        if (haveComments)
                            details += trackComments;
                    }
                    else
                    {
                        // Album with optional comments: "Song (Album, Live)".
                        details += albumName;
                        if (haveComments)
                            details += ", " + trackComments;
                    }
                    trackTitle = details + ")";
                }
                // append the track's URI when it should be shared
                nowPlayingText = item.isRemote()
                    ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri
                    : trackTitle;
            }
            else
            {
                // With no title and no URI the result is the format with an empty string.
                String trackFile = item.uri;
                if (trackFile != null && trackFile.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        // The listening_to format is applied in every case, including empty text.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3; runs on each
     * show of the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 each optional field hides its heading, divider line and text when empty.
        if (id == 2)
        {
            // A reused dialog with showingTrackInfo false is left as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    String title =
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, status and description sections follow the same
                // show-or-hide pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabelView != null) artistLabelView.setVisibility(View.VISIBLE);
                    if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hiding with GONE removes the row's space, not just its content.
                    if (artistLabelView != null) artistLabelView.setVisibility(View.GONE);
                    if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabelView != null) albumLabelView.setVisibility(View.VISIBLE);
                    if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabelView != null) albumLabelView.setVisibility(View.GONE);
                    if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabelView != null) yearLabelView.setVisibility(View.VISIBLE);
                    if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabelView != null) yearLabelView.setVisibility(View.GONE);
                    if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabelView != null) shoutcastLabelView.setVisibility(View.GONE);
                    if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only when there is a description to scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabelView != null) descriptionLabelView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known.
                        if (scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionLabelView != null) descriptionLabelView.setVisibility(View.GONE);
                    if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3 )
        {
            // Dialog 3 starts a fetch that fits the item: a stream status request for live
            // streams, tag reading for bundled assets, or an HTTP tag fetch.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams have no tags; the stream server's status is shown instead.
                if (item.type.isLiveStream())
                {
                    // Live streams: ask the stream server for its status, unless it failed last time
                    if ( differsFromLastBad(item.uri) )
                    {
                        // The item stays pending while the fetch runs, so recreation can resume
                        // it.
                        pendingTrackItem = item;
                        StreamInfoTask.LoadCallback listener =
                            new StreamInfoTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(
                                    final ShoutcastStatus status)
                                {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(
                                    final String url, int code)
                                {
                                    // onLoaded follows with the empty status.
                                    lastBadHtml = url;
                                }
                            };
                        // The task is kept so cancelling the dialog can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The last failing URL gets the empty status without another request.
                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }

                // For non-stream items, listener posts results back to the main thread and swaps
                // dialog 3 for dialog 2.
                pendingTrackItem = item;
                TrackInfoListener listener =
                    new TrackInfoListener()
                    {
                        // A null info means no tags were read; the item's own title is then used
                        // with empty artist, album and year.
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // Without tags the item's title shows, with no artist, album or year.
                            if (info != null) onSuccess(info.title, info.artist, info.album, info.year); else onSuccess(item.title, "", "", "");
                        }

                        // Clears the loader and the pending item first, so a later cancel or save
                        // sees no running fetch.
                        public void onSuccess(final String title, final String artist,
                            final String album, final String year)
                        {
                            // Runs on the loader's callback thread; UI work is posted through the
                            // handler below.
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // Posting through the handler moves the dialog switch onto the
                                // main thread.
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Removing dialog 3 before showing 2 also ensures the
                                            // next info request recreates the progress dialog.
                                            removeDialog(3);
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            // Non-stream items have no stream status.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                );
                            }
                        }
                    };

                // Asset items read their tags from the packaged file, under the playlist's folder
                // when it has one.
                if (item.isAsset())
                {
                    // Read the tags from the bundled asset
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetInfoTask;
                    try
                    {
                        String uri = item.uri;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        // subfolder support
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws IOException, for example when the asset is missing or
                        // stored compressed.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException ex)
                    {
                        // On failure the dialog still opens, showing the item's title and
                        // description without tags.
                        ex.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            // A null status leaves the stream field empty.
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                            );
                        }
                    }
                    return;
                }

                // Any other item has its tags fetched over HTTP from its URI.
                HttpTrackInfoTask httpTrackInfoTask = new HttpTrackInfoTask(listener);
                trackInfoLoader = httpTrackInfoTask;
                httpTrackInfoTask.execute(new String[]{item.uri});
                return;
            }

            // Nothing to fetch, so just close the progress dialog
            if (handler != null) {
                // With no pending item, for example after a cancel, only the progress dialog is
                // closed.
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    }
                );
            }
        }
    }

    /**
     * Copies an item and an optional stream status into the trackInfo fields; only the title,
     * status and description can be non-empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStatus status)
    {
        String shoutcastText;
        // The status is compared by reference with ShoutcastStatus.empty().
        if ((status != null) && (status != ShoutcastStatus.empty()))
        {
            String separator = System.getProperty("line.separator");
            // Example: item "Station" with song "Tune" gives "Station", two line separators, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = status.getSongTitle().length() > 0
                ? item.title + separator + separator + status.getSongTitle()
                : item.title;
            // Five lines: online or offline from a non-zero streamStatus, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastText =
                getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, status.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, status.maxListeners) + separator +
                getString(R.string.metadata_bitrate, status.bitrate);
        }
        else
        {
            // Without a status only the item's title is kept and the stream section stays empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running fetch and, on the main thread, swaps the progress dialog for the filled
     * details dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Status callbacks may arrive off the main thread, so the dialog work is posted.
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        fillTrackInfo(item, status);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        differsFromLastBad(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Row taps with a negative index, meaning no position, are ignored; others play that row.
     */
    @Override
    public final void onItemClick(int index)
    {
        // The adapter may report a negative index for a row no longer bound.
        if ( index < 0 )
        {
            return;
        }

        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with group ids naming the action and the row index as item id,
     * which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // An invalid index adds nothing, so the menu shows no items.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs telephony; the other sound entries do not.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the index, then, if the row exists and the service is bound, hands this list to the
     * service and sends play.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // Selection changes even when the service is missing, so the row highlight still
            // moves.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must match the adapter's rows.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        // Without a bound service only the selection changes.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi set the title from the
            // service again.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (! serviceBound )
            {
                bindRequested = true;
                // Marks the bind so onStop unbinds it and onStart does not bind again.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * <p>Updates the UI elements to reflect the current state of the audio service, when it is
     * playing this activity's playlist.</p>
     */
    private void updateNowPlayingUi()
    {
        // Does nothing unless the bound service plays this activity's list.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only when the view has not been looked up
                // yet, after start, onStop or playTrack; otherwise broadcasts keep it current.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                // Starts the one-second progress loop while playing.
                if ( audioService.isPlaying() && currentTimeView != null )
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Play and pause visibility follows the service's state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
