/*
 * Runs the radio screen. It obtains a playlist by waiting for a manager load, starting one, or
 * building it from resource arrays, and shows it in a RecyclerView. It binds to AudioService and
 * mirrors the player's state in the play, pause, time and title views. Local broadcasts bring data
 * in: PlaylistManagerReceiver swaps in a loaded or expanded list and hands it to the service, and
 * AudioServiceReceiver updates the controls only while the service plays this activity's list.
 * Commands go out as Intents to AudioService, Radio181758_PlaylistManager, AudioCacheService and
 * SetRingtoneService. The audio binding and the three receivers are set up in onStart and torn
 * down in onStop.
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
 * The activity is itself the click listener for the control buttons and the adapter's item click
 * and context menu listener. Every tap on a row, a long press on a row and every control button
 * therefore ends up in a method of this class.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class Radio181758 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener
{
    private static boolean isFirstRun = true;
    // Static, so all instances share it. isParentReachable asks it whether the parent activity can
    // be reached.
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    // Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 and
    // onToolbarSwatchReady calls with the toolbar color. primaryColor tints the play, pause and
    // stop icons and colors the title and time texts.
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int swatchColor;
    // serviceBound turns true in onServiceConnected. bindingInProgress is set before each
    // bindService call so onStart does not bind a second time while a connection is still pending.
    // onStop unbinds if either flag is set and then clears both.
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    // These flags decide which context menu entries onCreateItemContextMenu adds, and
    // onContextItemSelected checks them again before acting on groups 1 to 4.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    // Holds the last text passed to setTrackTitle, even when the title view could not be found. It
    // is saved across recreation and compared with the no_track string to decide whether a stop
    // should blank the title.
    private String statusText;
    // Filled by the track info callbacks and read by onPrepareDialog for dialog 2. All six are
    // saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // -1 means unset. onCreate replaces it with ThemeResolver.getAppNameResId, and the value is
    // later passed to ThemeResolver.getAppName to build the fallback share text.
    int defaultSwatch = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Re-read from PodcastPreferences at every onStart.
    private PlayerType sourceMode = PlayerType.STREAM;
    // The list shown in the RecyclerView. It can be replaced by a PlaylistManager broadcast, or by
    // the service's own instance when both are the same playlist, so code must read the field each
    // time instead of keeping an older reference.
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private Toast toast = null;
    // Set true in onRetainCustomNonConfigurationInstance and cleared in each onPause.
    private boolean retainingInstance;
    // True when showRefreshAction ran before the refresh menu item existed. onCreateOptionsMenu
    // then starts the spinner. The flag is saved across recreation.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
    // be expanded and is saved across recreation.
    private boolean needRefreshAction;
    // Result of Playlist.isExpandable for the track resource arrays. It controls loading in
    // onCreate, saving in onStop and reloading in onRestart.
    private boolean playlistExpandable;
    // True on a fresh launch that did not come from a notification. The first of
    // onServiceConnected or refreshPlaylistView that sees both a playlist and a service starts
    // track 0 if the player is idle, and then clears it.
    private boolean startPlaybackPending;
    // Flipped by the blink runnable on every tick, so the time view alternates between visible and
    // invisible while playback is paused.
    private boolean blinkVisible = false;
    // -1 means no track was requested. Otherwise it holds the index from the AutoPlayTrack launch
    // extra, played once the service and playlist are both ready and then reset to -1.
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // Null before the menu is built or when the refresh item was removed. showRefreshAction and
    // hideRefreshAction then only update startProgressWhenReady.
    private MenuItem refreshMenuItem;

    private boolean cacheBound;
    // Cancelled with interruption and cleared in onStop.
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    AudioItem trackInfoItem;
    // URI of the last live stream whose info fetch failed with code -1 or -3. It is written from a
    // StreamInfoTask callback, hence volatile, and is saved under the LastBad7Html key.
    volatile String lastBadHtml;
    // True while dialog 2 should be on screen. onPrepareDialog fills the dialog only when it is
    // set, and the dialog's OK and cancel handlers clear it.
    boolean showingTrackInfo;
    int trackInfoScrollY;
    // The info fetch that is running. Cancelling dialog 3 or destroying the activity cancels it.
    TrackInfoTask trackInfoTask;

    // Created while the activity object is constructed, so it posts to the main thread. Task
    // callbacks use it to swap the progress and info dialogs.
    private final Handler handler = new Handler();
    private AudioCacheBinding trackInfoLoader;

    // Pending sound type (1 ringtone, 2 notification, 3 alarm), or -1 when nothing is pending.
    // Together with permissionTrackIndex it carries the user's choice across the write-settings
    // screen and the permission dialog.
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // Handles the playlist manager broadcasts registered in onStart. LOADED and EXPANDED take the
    // manager's current playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
    // stops the refresh spinner.
    @SuppressWarnings({"unused", "WeakerAccess"})
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. A service with no playlist counts as the same, which lets
                // the new list be handed over.
                boolean samePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Repeat always restarts as OFF on a load, while shuffle comes from preferences
                // through getPlaylistMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist currentPlaylist = Radio181758_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The sync runs first so the new list takes the service's current index and
                    // player state before the adapter shows it.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // Makes this list the manager's current playlist again and starts a SAVE of
                    // Radio181758_playlist.json.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this list, the time blink is restarted here,
                    // because no Paused broadcast arrives for a list that was just swapped in.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            }
            else if ("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded - expand it
                expandPlaylist();
            }
            else if ("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the LOADED branch but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean samePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist currentPlaylist = Radio181758_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner does not stay
                // on after an expansion finishes.
                hideRefreshAction();
            }
            else if ("com.AlteZo.Radio181758.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException when the STATUS extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING causes any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }

        }


    }

    // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. Neither
    // action changes any state here.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.AlteZo.SetRingtoneService.ERROR".equals(action))
                {
                }
            }

        }
    }

    // Background pass that reconciles each playlist item's cache record with the files on disk and
    // with the service's playback. doInBackground returns Boolean true when any record changed,
    // and onPostExecute then redraws the list. The radio field must be set before execute, since
    // every path reads it.
    final class CacheSyncTask extends AsyncTask
    {
        Radio181758 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean result = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // useStream comes from isCacheAllowed. When caching is not allowed, every saved
                // record is unmarked and finished downloads drop back to NONE.
                boolean useStream = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null)
                {
                    AudioItem nowPlaying;
                    // nowPlaying only matters when the service plays this list. In every other
                    // case each PLAYING or STREAMING record is set to STOPPED below.
                    boolean isPlayingCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist)
                    {
                        nowPlaying = radio.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.empty();
                    }

                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Checked for each item, so cancel(true) from onStop ends the loop after
                        // at most one more item.
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlaying);

                        if (radio.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.saved)
                            {
                                // A saved record is unmarked when caching is off or its file is
                                // gone. Example: a saved item whose file was deleted gives
                                // toRemove = true, setItemSaved(false) and result = true.
                                boolean toRemove = !useStream || !radio.isCachedFile(cacheItem.path);
                                if (toRemove)
                                {
                                    radio.audioCacheService.setItemSaved(fromUri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                // A finished download becomes saved when caching is allowed and
                                // its file exists, and otherwise falls back to NONE. Either way
                                // result turns true so the list is redrawn.
                                boolean toAdd = useStream && radio.isCachedFile(cacheItem.path);
                                if (toAdd)
                                {
                                    radio.audioCacheService.setItemSaved(fromUri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
                                }

                                result = true;
                            }

                            CacheItem.State state = cacheItem.state;
                            // Queued records are downloaded only when auto-download is allowed and
                            // the item is a downloadable file that is not a live stream.
                            if (autoDownload && (state == CacheItem.State.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.State.PLAYING) ||
                                    (state == CacheItem.State.STREAMING))
                            {
                                // A record marked playing or streaming is stopped unless it
                                // belongs to the item the service is playing from this same list.
                                if (!isPlayingCurrentPlaylist || !isNowPlaying)
                                {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The now-playing item's record follows the live service state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped service leaves
                        // the record unchanged.
                        if (isPlayingCurrentPlaylist && isNowPlaying)
                        {
                            boolean changed = false;
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.State.STREAMING);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.State.PLAYING);
                                }

                                changed = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setItemState(fromUri, CacheItem.State.PAUSED);
                                changed = true;
                            }

                            if (changed)
                            {
                                result = true;
                            }
                        }

                    } // itemCount

                }
                else
                {
                    // Without a service nothing can be playing, so only the saved and downloaded
                    // reconciliation runs. Items in any other state are skipped and do not set
                    // result.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        if (radio.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.saved)
                            {
                                // A saved item that is kept skips result = true, so a list whose
                                // records all stay the same is not redrawn.
                                boolean toKeep = useStream && radio.isCachedFile(cacheItem.path);
                                if (toKeep)
                                    continue;

                                radio.audioCacheService.setItemSaved(fromUri, false);
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                boolean toAdd = useStream && radio.isCachedFile(cacheItem.path);
                                if (toAdd)
                                {
                                    radio.audioCacheService.setItemSaved(fromUri, true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }

                            result = true;
                        }
                    } // itemCount

                }

            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task never touches the views. The result is the Boolean built in
            // doInBackground.
            if (!isCancelled())
            {
                if (((Boolean) result) && (radio.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Handles AudioService broadcasts registered in onStart. Every broadcast is dropped unless the
    // service's playlist is the one this activity shows, so playback of another list never moves
    // these controls.
    @SuppressWarnings({"unused", "WeakerAccess"})
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is absent or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button, resets seek bar and time to 0:00, and
                    // stops any pause blink with the time view left visible.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // updatePlaybackUi refreshes the time and schedules progressUpdater, which
                    // keeps the seek bar moving while playback lasts.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused starts the blink timer, which toggles the time view each tick until
                    // another state stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it shows something other than no_track,
                        // so a stop keeps the no_track text but drops a stale track name.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so the rows reflect the player's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, which shows as the
                    // start of the track.
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A real text that arrives while the
                // service is stopped is blanked when the title shows anything but no_track,
                // matching the Stopped branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.AlteZo.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title only when the extra is present.
                String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Worked example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)".
    // Without the album it gives "Song (B, 1999)"; with only the year, "Song (1999)". Remote items
    // get a space and the URI appended. Without a title the URI alone is used. A null item, or one
    // with neither title nor URI, gives "".
    private String buildListeningText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            nowPlaying += artist;
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlaying += year;
                        }

                    }

                    nowPlaying += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += item.uri;
                }

                result = nowPlaying;
            }
            else
            {
                String streamUri = item.uri;
                if ((streamUri != null) && (streamUri.length() > 0))
                    result = item.uri;
            }

        }

        // A non-empty result is wrapped in the listening_to string. An empty result stays empty so
        // callers can put the app name in its place.
        if (result.length() > 0)
            result = getString(R.string.listening_to, result);
        return result;
    }

    // Maps a RingtoneManager type to the name used in setSystemSound's error toasts. Any type
    // other than ringtone, notification or alarm throws IllegalArgumentException.
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return getString(resId);
    }

    // Always returns "radio_event"; each caller in this class discards the result.
    private static String buildEventName()
    {
        String app = "Radio";
        return (app.toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio181758_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // One Toast is reused, so a new message replaces the text of the one on screen instead of
    // queueing behind it. Null or empty messages show nothing.
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // On connection it refreshes the controls and then reconciles playlists. A service with no
    // tracks gets this list without autoplay, a service holding the same playlist keeps its own
    // instance, which the activity and adapter adopt, and a service on a different list keeps
    // playing it. Any pending autoplay runs last.
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restarts the time blink when the service is already paused on this list, since the
            // Paused broadcast went out before this activity was listening.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so a fresh service is seeded with this
                // list without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's instance means the activity and the service see
                        // the same current index and state from here on.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit launch track wins over the generic start. Both flags are cleared so
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    // Track 0 starts only when nothing is playing, or when the service is paused
                    // on another list. Example: the service is paused on list B while this
                    // activity shows A, so A starts from track 0.
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // On connection it calls setCurrentFile with audio_cache.dat and then loadAndMerge with
    // Radio181758_cache.dat, in that order. A disconnect also drops trackInfoLoader.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181758_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Reads the service position once and, while the service is playing, posts itself again one
    // second later on the seek bar if present or else on the time view. A position of -1 shows
    // 0:00. The loop ends by itself when playback stops, because the next run does not repost.
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Re-run every second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Re-run every second
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }

            }
        }
    };

    // Each tick flips the time view between visible and invisible. The Paused state starts the
    // timer, and every other state stops it and forces the view visible.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The view is looked up lazily because onStop and playTrack clear the cached reference.
    // statusText is stored even when the view cannot be found.
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Looked up lazily for the same reason as the title. Without the view the text is simply not
    // shown.
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Sets the list's current index, hands the whole list to the service without autoplay and
    // sends the play action with TRACK_INDEX. Nothing is sent if the adapter has no item at that
    // index or the service is not yet connected, but the index change still stays.
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start background playback
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);

            // startService keeps playback running independent of the binding. Clearing
            // trackTitleView makes the next updatePlaybackUi fetch the now-playing text, because
            // it does so only when that reference is null.
            startService(playIntent);
            trackTitleView = null;

            // Binds with the same play intent when no connection exists yet. Otherwise the
            // controls are refreshed at once.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Service is active - update UI
                updatePlaybackUi();
            }
        }
    }

    // Mirrors the service onto the controls only while it plays this list. The title is fetched
    // only when trackTitleView is null, which playTrack and onStop set to request a refresh. While
    // playing, progressUpdater is scheduled one second later.
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            boolean playing = audioService.isPlaying();

            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    String text = audioService.getNowPlayingText();
                    setTrackTitle(text);
                }

                int currentPosition = audioService.getPosition();
                String currentTimeText = (currentPosition != -1) ?
                        TimeFormatter.format(currentPosition) : "0:00";

                setCurrentTimeText(currentTimeText);

                if (playing && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // When the service is playing a different list, the play button shows and pause is hidden.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (!playing)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // -1 means no color was given. In that case the toolbar theme's text color is used when the
    // theme attribute resolves, and otherwise primaryColor keeps its previous value.
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatchColor;
            }
        }
        else
        {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;

        // secondaryColor starts equal to primaryColor and is recomputed from the toolbar theme
        // when that theme resolves.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // A stored PLAYLIST_MODE preference wins. Without one it falls back to the current list's
    // mode, then the service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode
    // makes valueOf throw.
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode != null)
            return mode;

        if (playlist != null)
            mode = playlist.shuffleMode;
        else if (audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    // Updates both the activity's list and the service's list, which can be separate objects, then
    // writes the mode with commit so getPlaylistMode returns it on later loads. A toast is shown
    // only for a non-empty message.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // The service receives the mode through setRepeatMode and the activity's list by field
    // assignment. REPEAT_MODE is then written to preferences with commit.
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    // A named preference file, unlike the per-activity getPreferences used for the scroll
    // position.
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    // The manager's current playlist is set before startService, so it is in place when the
    // manager handles the SAVE intent for Radio181758_playlist.json.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.AlteZo.Radio181758.PlaylistManager.action.SAVE", null,
                this, Radio181758_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181758_playlist.json");

        Radio181758_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void restoreScrollPosition()
    {
        // Scrolls to the row stored by saveScrollPosition, or to row 0 when nothing was stored.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0. The player state and
            // current track index are written alongside the row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }

            }
        }

    }

    // Creates the adapter on first use and otherwise swaps in the current playlist, then restores
    // scrolling. With both a playlist and a service it runs any pending autoplay: the launch
    // track, or else track 0 when startPlaybackPending is set. Each plays only if the service is
    // stopped or paused on another list.
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181758);
            recyclerView.setAdapter(adapter);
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

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                int trackIndex = autoPlayTrack;
                boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistsSame))
                {
                    playTrack(trackIndex);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!startPlaybackPending)
                    return;

                boolean playlistsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !playlistsSame))
                {
                    playTrack(0);
                }
            }

            // Cleared whether or not playback started, so a later refresh never plays again.
            startPlaybackPending = false;
        }
    }

    // Aligns a newly loaded list with the service. When the service holds a different instance of
    // the same playlist, the new list's current index is pointed at the item the service plays.
    // The new list then takes the service's player state and replaces the service's playlist. If
    // the service plays another playlist, the method returns early and the service is not
    // switched.
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((audioService == null) || (playlist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.init();

            if (!servicePlaylist.isEqualTo((Object) this.playlist))
            {
                // Playlist differs - update active item info
                if (!servicePlaylist.isSameAs(playlist))
                    return;

                // The service's index is used only if it is set and its item matches
                // getCurrentItem. Otherwise the item is searched for, first by item and then by
                // URI, and a miss (-1) leaves the new list's index unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    index = (nowPlaying != null) ? playlist.indexOf(nowPlaying) : -1;
                    if (index == -1)
                        index = (nowPlaying != null) ? playlist.indexOfUri(nowPlaying.uri) : -1;
                }

                if (playlist.isValidIndex(index))
                    playlist.setCurrentIndex(index);

            }

            playlist.playerState = audioService.getState();

        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    // True only for a non-empty name whose path from the cache service exists on disk, and always
    // false while the cache service is unbound.
    private boolean isCachedFile(String filename)
    {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Before API 23 no write-settings grant exists, so the answer is true.
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    // PHONE_TYPE_NONE marks a device without a phone radio. When the telephony service is
    // unavailable, the device is assumed to have one.
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Checks, in order, for mounted external storage, a valid item, a non-live item and, for
    // ringtones, telephony. Each failure shows a long toast and stops. The actual work goes to
    // SetRingtoneService with the item, the playlist folder and the type.
    private void setSystemSound(int trackIndex, int type)
    {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (!hasExternalStorage)
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream()) // Can't set custom sound from Internet streams
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);

                startService(serviceIntent);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Resource array of class names handed to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // Last step before a sound is set. When the storage permission is already granted it acts at
    // once and clears the pending fields. Otherwise it requests the permission with soundType as
    // the request code, first showing a rationale dialog when the platform asks for one, and
    // onRequestPermissionsResult then finishes with permissionTrackIndex.
    private void requestStoragePermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // permissionRequestCode holds the same value as soundType, set at
                                // the start of this method.
                                ActivityCompat.requestPermissions(Radio181758.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining drops the pending choice, so a later result cannot act
                                // on it.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog drops the pending choice in the same way as
                        // declining.
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                String requestString = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestString, listener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // soundType matches the context menu group: 1 ringtone, 2 notification, 3 alarm. Any
            // other value does nothing.
            switch (soundType)
            {
                case 1:
                {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    // Used on API 23 and up when write-settings is not granted. OK opens the system screen for
    // managing write settings with request code 50, and onActivityResult then checks again and
    // continues to requestStoragePermission with the stored type and track.
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        permissionTrackIndex = trackIndex;

        // Permission is not granted
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.AlteZo"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            };

        String requestString = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestString, listener, onCancelListener);
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indices are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Group ids carry the action and item ids carry the track index: 6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share. The info entry is added only when the item exists, and the
    // ringtone entry also needs telephony.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null)
            {
                String title = selectedItem.title;
                menu.setHeaderTitle(title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Dispatches on group id, with the track index taken from the item id. Groups 1 to 3 go
    // through write-settings and then storage permission, 4 shares, and 11 to 19 drive the cache
    // and player. Id -1 and unknown groups go to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6) // Track info
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    trackInfoItem = selectedItem;
                    // Dialog 3 is the progress dialog. Its onPrepareDialog starts the task that
                    // fills in the track info and later shows dialog 2.
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                if (ringtoneAllowed)
                {
                    // Write-settings is checked first, and requestStoragePermission runs only once
                    // it is granted, either here or from onActivityResult.
                    if (canWriteSettings())
                        requestStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }

                break;
            }

            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }

                break;
            }

            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }

                break;
            }

            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String listeningMessage = buildListeningText(selectedItem);
                            // An item with neither title nor URI falls back to listening_to with
                            // the app name.
                            if (listeningMessage.length() == 0)
                                listeningMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultSwatch));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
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
                        startActivity(shareIntent);
                }

                break;
            }

            case 11:
            {
                // Download then play. A PendingIntent that plays this track of this playlist,
                // carrying a second PendingIntent that loads Radio181758_playlist.json, is passed
                // to the cache download as its autoplay intent. Live streams and non-downloadable
                // items are skipped.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // so the play and load intents cannot be matched as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio181758_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.AlteZo.extra.TITLE", title);

                        Intent loadIntent = Radio181758_PlaylistManager.createLoadIntent(this, "Radio181758_playlist.json");
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise an explicit
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // it.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download only, without autoplay, either directly or through a DOWNLOAD intent when
            // the cache service is unbound.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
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
            }

            case 13:
            {
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }

                break;
            }

            // Both groups just play the chosen track.
            case 14:
            case 15:
            {
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause and stop act only when the item is the current track of the list the
                // service is playing. A pause for any other row is ignored.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    // For the current track the player is rewound as well. Any other
                    // track only has its cached position reset to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a position was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        // Deleting goes through an explicit DELETE intent when the cache service
                        // is unbound, and otherwise through deleteCacheFile.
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
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the selection as consumed, including cases that ended up
        // doing nothing.
        return true;
    }

    // Sets up the controls and the list, restores dialog and title state, reads the launch extras,
    // and then obtains the playlist in one of three ways: wait for a manager that is already
    // loading, start a manager load for an expandable list, or build a fixed list from resource
    // arrays at once.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio181758_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls stub is filled with radio_controls. With View.NO_ID the inflated layout
            // keeps its own root id, and if inflation returns null the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSwatch == -1)
            defaultSwatch = ThemeResolver.getAppNameResId(this);

        boolean restoringState = false;
        // restoringState is true when a track info dialog was showing or its info was being
        // fetched, and it makes the manager load below use maxAge 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringState = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 autoplay is wanted only on a fresh start not opened from a notification.
        // Recreation and notification launches leave the current playback alone.
        startPlaybackPending = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading, its broadcast will deliver the playlist.
        // Expandability is computed only on a fresh start, because recreation restored it from the
        // bundle.
        boolean playlistMissing = Radio181758_PlaylistManager.isLoading(this);
        if (playlistMissing)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio181758_track_types,
                    R.array.Radio181758_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Turns the spinner back on if an expansion is still running.
            if (Radio181758_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio181758_track_types,
                R.array.Radio181758_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is one day, passed as the maximum age of a stored playlist. When
                // track info state is being restored, 0 is passed instead.
                long maxAge = (showingTrackInfo || restoringState) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Not expandable - just read from static resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same key, shuffle, repeat and owner settings as expandPlaylist uses, but with
                // tracks built from the resource arrays here.
                builder.key = "Radio181758/radio_playlist_37";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                    R.array.Radio181758_track_files,
                    R.array.Radio181758_track_titles,
                    R.array.Radio181758_track_descriptions,
                    R.array.Radio181758_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }

        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Id 2 is the track info dialog and id 3 the progress dialog shown while info loads. Other ids
    // go to the superclass.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // Track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // rebuilt after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case 3: // Waiting for info
            {
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and forgets the item,
                        // so the fetch is not restarted after recreation. removeDialog drops the
                        // dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    // Runs on every showDialog. For id 2 it fills each section from the trackInfo fields and hides
    // the heading, line and text of any empty value. For id 3 it picks a fetch: live streams use
    // StreamInfoTask unless that URI failed last time, assets use AssetInfoTask on an opened file
    // descriptor, and other items use HttpTrackInfoTask.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track info
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A missing title shows track_has_no_title instead of a blank line.
                        String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);

                        title.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the description is laid
                                // out, when the restored offset can be applied.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3: // Getting track info
            {
                final AudioItem trackItem = trackInfoItem;
                // A null item means there is nothing to fetch, and only the progress dialog is
                // removed.
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream())
                    {
                        // A stream whose last fetch failed is shown with an empty status instead
                        // of being fetched again.
                        if (!isNewStatus(trackItem.uri))
                        {
                            showTrackInfo(trackItem, ShoutcastStatus.empty());
                        }
                        else
                        {
                            trackInfoItem = trackItem;

                            StreamInfoTask.LoadCallback callbacks = new StreamInfoTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(ShoutcastStatus result)
                                {
                                    showTrackInfo(trackItem, result);
                                }

                                @Override
                                public void onError(String rawHtml, int code)
                                {
                                    // Recording the URI makes the next request for this stream
                                    // skip the network fetch. onLoaded then shows the info.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = trackItem.uri;

                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                    else
                    {
                        trackInfoItem = trackItem;

                        TrackInfoListener callbacks = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo result)
                            {
                                // The fetch state is cleared at once, while dialog changes are
                                // posted to the main thread through handler.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);

                                            if (result != null)
                                            {
                                                trackInfoTitle = result.title;
                                                trackInfoAlbum = result.album;
                                                trackInfoArtist = result.artist;
                                                trackInfoYear = result.year;
                                            }
                                            else
                                            {
                                                // Without parsed tags the item's own title is used
                                                // and album, artist and year are blanked.
                                                trackInfoTitle = trackItem.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            trackInfoTask = task;

                            try
                            {
                                String fromUri = trackItem.uri;
                                String assetPath = (playlist != null) ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder when one is
                                // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3",
                                // and an empty or null folder opens "a.mp3".
                                String assetFilename = ((assetPath != null) && !"".equals(assetPath)) ?
                                        (assetPath + "/" + fromUri) : fromUri;
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFilename);
                                task.execute(descriptor);
                            }
                            catch (IOException e1)
                            {
                                // If the asset cannot be opened, the progress dialog is removed
                                // and no info dialog appears.
                                e1.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            HttpTrackInfoTask task = new HttpTrackInfoTask(callbacks);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }

                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }

    }

    // False for null and for the URI stored in lastBadHtml after a failed fetch, and true for any
    // other path, which leads to a network fetch.
    private boolean isNewStatus(String path)
    {
        boolean isNew = (path != null) && !path.equals(lastBadHtml);
        return isNew;
    }

    // Turns a stream status into the info fields and, on the handler's thread, swaps the progress
    // dialog for the info dialog.
    private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String shoutcastText;
                    // The comparison with ShoutcastStatus.empty() is by reference, so only that
                    // instance counts as no status.
                    if ((status != null) && (status != ShoutcastStatus.empty()))
                    {
                        String ls = System.getProperty("line.separator");
                        // The song title goes on its own line after a blank line. With an empty
                        // song title only the item title is shown.
                        trackInfoTitle = (status.getSongTitle().length() > 0) ?
                                (item.title + ls + ls + status.getSongTitle()) :
                                item.title;

                        // A non-zero streamStatus reads as online. Listeners, peak, maximum and
                        // bitrate then follow, one per line.
                        shoutcastText = getString((status.streamStatus != 0) ?

                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + ls + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
                                + ls + getString(R.string.metadata_peak_listeners, status.peakListeners)
                                + ls + getString(R.string.metadata_max_listeners, status.maxListeners)
                                + ls + getString(R.string.metadata_bitrate, status.bitrate)
                                ;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }

    }

    // The share item is forced into the toolbar with an icon when shareMenuVisible is set, and
    // removed otherwise. The refresh item is kept only when needRefreshAction is set, and its
    // spinner starts now if a refresh was requested before the menu existed.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();

        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Items this method does not mark as handled fall through to the superclass at the end.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                String listeningMessage = "";

                // Share prefers the service's now-playing text plus the URI of a remote current
                // item. With no active service it uses buildListeningText on the list's current
                // item, and with neither it falls back to the app name.
                if ((audioService != null) && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                       !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        listeningMessage = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (listeningMessage.length() > 0)
                            listeningMessage += " ";
                        listeningMessage += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningMessage = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningMessage.length() == 0)
                    listeningMessage = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultSwatch));

                Intent serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
                startActivity(serviceIntent);
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the list can return to it once
                // the expanded playlist is shown.
                saveScrollPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                boolean on = (item.getItemId() == R.id.shuffle_mode_on);
                Playlist.ShuffleMode mode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                // result stays false, so the superclass also receives the shuffle item after the
                // mode is set.
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Without a playlist the selection falls through to the superclass.
                if (playlist == null)
                    break;

                Playlist.RepeatMode mode;

                switch (item.getItemId())
                {
                    case R.id.repeat_mode_single:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    }

                    case R.id.repeat_mode_all:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    }

                    case R.id.repeat_mode_off:
                    default:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        break;
                    }
                }

                setRepeatMode(mode, null);
                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                result = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    // Expands the refresh item's action view when the menu exists. Otherwise it records
    // startProgressWhenReady so onCreateOptionsMenu can expand it later.
    private void showRefreshAction()
    {
        boolean startProgressNow = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressNow = false;
        }

        startProgressWhenReady = startProgressNow;
    }

    // Collapses the action view if there is one and drops any pending request to show it.
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    // Asks the manager to load Radio181758_playlist.json with the given maximum age.
    // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that follow.
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.AlteZo.Radio181758.PlaylistManager.action.LOAD", null,
                this, Radio181758_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181758_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    // Makes a playlist built without track resources, but with the usual key and modes, the
    // manager's current one, then sends the resource array ids so the manager can build the tracks
    // and save the file afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status arrives.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.AlteZo.Radio181758.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio181758_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181758/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio181758_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181758_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181758_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181758_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181758_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181758_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    // Saves what onCreate needs to show the track info or progress dialog again, plus the title
    // text and the refresh flags. The scroll offset is read from the dialog only while it is
    // showing; otherwise TrackInfoScrollY is not written.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

  // Binds to AudioService with a START intent unless a connection exists or is pending, then
  // registers each of the three local receivers once. onStop nulls them, so every start registers
  // fresh instances.
  @Override
  public void onStart()
  {
      super.onStart();

      sourceMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindingInProgress)
      {
          bindingInProgress = true;
          Intent playIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
          playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null)
      {
          IntentFilter audioServiceFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
          audioServiceFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
          audioServiceFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
          audioServiceFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
          audioServiceFilter.addAction("com.AlteZo.broadcast.ERROR");
          audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = new AudioServiceReceiver();
          if (audioServiceReceiver != null)
              broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }

      if (setRingtoneReceiver == null)
      {
          IntentFilter soundFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
          soundFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
          soundFilter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = new SetRingtoneReceiver();
          if (setRingtoneReceiver != null)
              broadcastManager.registerReceiver(setRingtoneReceiver, soundFilter);
      }

      if (playlistManagerReceiver == null)
      {
          IntentFilter playlistFilter = new IntentFilter("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_LOADED");
          playlistFilter.addAction("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          playlistFilter.addAction("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_SAVED");
          playlistFilter.addAction("com.AlteZo.Radio181758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          playlistFilter.addAction("com.AlteZo.Radio181758.PlaylistManager.broadcast.ERROR");
          playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null)
              broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }

      // Before the binding completes there is no service and this does nothing. onServiceConnected
      // runs it again.
      updatePlaybackUi();

  }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // The scroll position is saved on every pause. retainingInstance is cleared here and set again
    // only when a configuration change retains the instance.
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

  // Saves an expandable playlist unless the manager is already saving or expanding, cancels the
  // cache sync, unbinds, unregisters the receivers and clears cached views so the next start looks
  // them up again.
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Radio181758_PlaylistManager.isSavingOrExpanding(this))
    {
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    if (serviceBound || bindingInProgress)
    {
        // Also unbinds while a bind is still pending, which ends that request as well.
        unbindService(audioConnection);
        serviceBound = false;
        bindingInProgress = false;
    }

    if (audioServiceReceiver != null)
    {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
        broadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  public void onDestroy()
  {
      // Cancels any running info fetch and drops the item and service references.
      if (trackInfoTask != null)
      {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

    // Play hands the list to the service and plays its current index. Prev and next go through the
    // service only while it plays this list, and otherwise move the list's own index and redraw.
    // The shuffle and repeat indicators cycle modes and show a toast.
    public void onClick(android.view.View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                       Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode currentMode = getPlaylistMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist
                    // or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    break;
                }

            }

        }
    }

    // Needs both the service and a list. The service's playlist must match by isSameAs, which also
    // accepts a different instance of the same playlist, as onServiceConnected relies on.
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    // For expandable lists it reads the manager's status again. EXPANDED starts another expansion,
    // SAVED starts a load with the one-day maximum age, and any other status changes nothing.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Radio181758_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Repeats the ad load into contentAdLayout that onCreate performs.
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);
    }

    // One listener handles both OK and Cancel and tells them apart by its which argument.
    // Dismissing the dialog goes to cancelListener.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Request codes are the sound types passed in requestStoragePermission. A grant sets that
    // sound for permissionTrackIndex, other codes go to the superclass, and the pending fields are
    // cleared afterwards whatever the result.
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // -1 means no swatch: the control strip keeps its background, but the icons and texts are
    // still tinted with toolbarColor.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(toolbarColor);
    }

    // Code 50 is the return from the write-settings screen. The result code is ignored and the
    // permission is checked again: when granted and a choice is pending, the flow continues to the
    // storage permission, and otherwise the choice is dropped.
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


}
