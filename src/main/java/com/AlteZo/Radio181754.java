/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives an AudioService through a bound reference and through started intents for play, pause,
 * stop, previous and next. onCreate either asks the playlist manager service to load or expand the
 * list, with the result coming back as a local broadcast to PlaylistManagerReceiver, or builds the
 * list at once from array resources. The playlist field is shared with the bound service:
 * onServiceConnected and syncServicePlaylist decide whether the service keeps its own list or
 * takes this one, and isPlaybackActive gates the playback UI on both being the same list. onStart
 * binds the service and registers three local receivers, and onStop undoes each step. Context menu
 * actions set a track as a ringtone, notification or alarm sound after the settings and storage
 * permission steps, share it, or open a track info dialog that a background task fills.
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
import android.graphics.PorterDuff;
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

public class Radio181754 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    private static boolean autoStartEnabled = true;

    /**
     * Static, so all instances share one helper; in this class only isParentReachable reads it.
     */
    private static AndromoActivity.AndromoHelper themeHelper = new AndromoActivity.AndromoHelper();

    /**
     * Background colour from the toolbar swatch, kept only when onToolbarSwatchReady receives a
     * value other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. It is saved
     * as "StatusText" and restored in onCreate, and the receiver compares it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * set after onServiceDisconnected has cleared serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Several context menu actions fall back to started
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    private View trackInfoView;

    /**
     * The track* fields below hold the content of track info dialog 2. onSaveInstanceState stores
     * them so onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; it is saved as
     * "GettingTrackInfo", and a restored value makes onCreate treat the dialog as still open.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last stream URL whose status lookup failed with code -1 or -3; hasNewHtml compares with it
     * so that URL is not queried again. Being volatile, a write made on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays have to be expanded by the playlist manager. It drives the load
     * in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification; consumed once by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service first.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and when the refresh action has been removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean refreshEnabled;
    /**
     * True while dialog 2 shows; both of its close paths reset it, and onCreate uses it to load
     * the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own list when
     * both are the same list, so that index and state are shared.
     */
    private Playlist playlist;
    private AudioCacheBinding playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the application name resource; used for the fallback share text.
     */
    int appNameResId = -1;
    /**
     * The pair below carries a pending sound request across the permission dialog, the system
     * settings screen and the permission result; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType podcastPlayMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint; applyControlColor replaces it before any control is tinted.
     */
    private int controlColor = -536870913;
    private int controlSecondaryColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean showShareAction = true;
    /**
     * Alternated by each blinkTimer tick to toggle the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so its posts run on the main thread; task
     * callbacks post through it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played once,
     * then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService binding made in onStart or playTrack and reconciles the service's
     * playlist with this one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI can show position and buttons only once the service is reachable, so it is
            // refreshed here first.
            updatePlaybackUi();

            // A paused service playing this list restarts the blinking time label that was lost
            // with the old activity.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list, it is adopted only if it is the
                // same list; a different list is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Taking the service's object makes index and player state changes on
                        // either side visible to both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no list, or an empty one, takes this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching intent wins over first-track auto play;
                // both flags are cleared and the return skips the check below.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if (autoPlayFirstTrack)
                {
                    // && binds tighter than ||, so track 0 plays when the service is stopped, or
                    // when it is paused on a different list; a paused service on this list keeps
                    // its position.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);

                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects the cache file and merges this
     * screen's cache file into it, in that order.
     */
    ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            AudioCacheService service = (AudioCacheService) binder.serviceReference.get();

            audioCacheService = service;
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181754_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clearing playlistLoader here drops it together with the cache service binding.
            playlistLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Shows the label when blinkVisible is true, then flips the flag, so successive
                // ticks alternate visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second; it posts itself again only while isPlaying is
     * true, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the bar still receives -1 but the
                    // label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                // Without a seek bar only the time label is updated, on the same one-second
                // schedule.
                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share line for one item. Example: title "Song", artist "A", album "B", year
     * "1999" gives "Song (A, B, 1999)". With album "B" and year "1999" only it gives "Song (B,
     * 1999)". With only year "1999" it gives "Song (1999)". A web link then adds a space and the
     * uri. With no title, the uri alone is used. The result is wrapped in the listening_to string,
     * or empty when there is neither title nor uri.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // Remote items also get the uri after a space, e.g. "Song (A) " followed by the
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // An empty result stays empty so callers can substitute the app-name share text; otherwise
        // the text is formatted into listening_to.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request before checking permission, because the dialog callback and
     * onRequestPermissionsResult read the pending pair rather than these arguments. Request codes
     * 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void setSoundIfPermitted(int requestCode, int itemIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        // checkSelfPermission returns 0 for a granted permission, so any other value leads to the
        // request paths.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the system advises a rationale, the explanation dialog comes first; its
            // positive button makes the request with the stored code, and the negative button or
            // cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Radio181754.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                    return;
                                }

                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }

            // Direct request; the result arrives in onRequestPermissionsResult, which calls
            // setSound and clears the pending pair.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: request code maps to sound type as 1 to 1, 2 to 2 and 3 to 4,
        // so alarm uses request code 3 but sound type 4.
        switch (requestCode)
        {
            case 1:
                setSound(itemIndex, 1);
                break;

            case 2:
                setSound(itemIndex, 2);
                break;

            case 3:
                setSound(itemIndex, 4);
                break;

            default:
                break;
        }

        // Cleared after a direct set so a later onActivityResult does not repeat it.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load "Radio181754_playlist.json", handing it
     * maxAgeMillis. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.AlteZo.Radio181754.PlaylistManager.action.LOAD", null, this,
                Radio181754_PlaylistManager.class);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181754_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info fetch by closing progress dialog 3 and opening info dialog 2. The work is
     * posted to uiHandler because task callbacks call it.
     */
    private void showTrackInfo(AudioItem item, ShoutcastStatus streamInfo)
    {
        // Cleared before posting, so a saved instance state no longer records a pending fetch.
        trackInfoLoader = null;
        trackInfoItem = null;

        if (uiHandler != null)
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        String shoutcast;
                        String title;
                        String stationInfo = "";
                        String lineSeparator = System.getProperty("line.separator");

                        // Compared by reference with ShoutcastStatus.empty(); both null and that
                        // value give the item title alone and no station section.
                        if (streamInfo == null || streamInfo == ShoutcastStatus.empty())
                            title = item.title;
                        else
                        {
                            shoutcast = streamInfo.getSongTitle();
                            // A non-empty song title is added below the item title after a blank
                            // line, e.g. "Station", blank line, "Song".
                            title = shoutcast.length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
                            // Five lines: online or offline, current and unique listeners, peak,
                            // maximum and bitrate, joined by the platform line separator.
                            stationInfo = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        }

                        trackTitle = title;
                        trackShoutcast = stationInfo;
                        // Streams have no tag data, so artist, album and year are blanked and
                        // onPrepareDialog hides those sections.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        // Set before showDialog so onPrepareDialog fills the views from these
                        // fields.
                        showingTrackInfo = true;

                        showDialog(2);
                        hasNewHtml(item.uri);
                    }
                }
            );
    }

    /**
     * Applies the order to the activity list and to the service's list, then stores its name under
     * "PLAYLIST_MODE" in the shared preferences file that getCurrentPlayOrder reads. A null or
     * empty message changes the mode without a toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new order is stored before the toast
                // appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode through the service and on the activity list, then stores its name
     * under "REPEAT_MODE". As with shuffle, a null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; otherwise
     * play shows. Each button is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service builds.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one that failed, e.g. after a failure on URL
     * A, A gives false and B gives true.
     */
    private boolean hasNewHtml(String urlString)
    {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * Shows an explanation first; the positive button opens the system screen for changing system
     * settings for this package, whose return reaches onActivityResult with request code 50.
     * Negative or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.AlteZo"));
                            startActivityForResult(intent, 50);
                            return;
                        }

                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing until both the service and a new list exist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.init();

                // When the service's list differs from the activity list but is the same list as
                // the new one, the service's current track is located in the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different list is playing, so the service keeps it and this returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Searches when the service's list has no current index or its item there is
                    // not the one playing. Example: the service plays an item at index 3 that the
                    // new list holds at index 5; indexOf returns 5, and the URI search is tried
                    // only if that gives -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Carries the live player state onto the new list before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list or the lists matched; the service takes the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; later calls only change the text, replacing any
            // message still showing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyControlColor(int color)
    {
        // -1 means no colour was given: the toolbar theme's text colour is used. Without that
        // theme attribute, controlColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        }
        else
            controlColor = color;

        // The secondary colour defaults to the main one and is derived from the toolbar theme only
        // when the attribute resolves.
        controlSecondaryColor = controlColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0)
            controlSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);

        ImageView playView = (ImageView) findViewById(R.id.play);

        // SRC_IN paints the icon's opaque pixels with the colour, keeping its shape.
        if (playView != null)
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setTextColor(controlColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setTextColor(controlColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null)
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order external storage, playlist, index, live stream and telephony for ringtones;
     * each failure shows a long toast and stops. Success starts SetRingtoneService with the item,
     * the playlist folder and the sound type, whose reply arrives at SetRingtoneReceiver.
     */
    private void setSound(int itemIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist.isValidIndex(itemIndex))
            item = playlist.getItem(itemIndex);
        else
            item = null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds pass this check on any
        // device.
        if (!hasTelephony() && soundType == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this cache.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the index on the activity list first, so the service receives the list already pointing
     * at the chosen track. Nothing happens when the adapter has no item at that position or the
     * service is unbound.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action intent carries the index; startService keeps the service running
            // beyond the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi set the title from the
            // service's now-playing text again.
            trackTitleView = null;

            // If not yet bound, the same intent is used to bind; onServiceConnected then refreshes
            // the UI, so updatePlaybackUi is skipped here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored even when the view is missing, so the text survives in saved state.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps 1, 2 and 4 to their names and throws IllegalArgumentException for any other type;
     * setSound is called only with these three.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId = 0;

        switch (soundType)
        {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Returns "radio_event"; toLowerCase turns "Radio" into "radio".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist descriptor with the fixed key, automatic source, stored shuffle order,
     * repeat off and this class as owner, and stores it in the manager before sending the EXPAND
     * intent. The intent names the four track arrays and asks for a save afterwards;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error later stops the refresh animation started
     * here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.AlteZo.Radio181754.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio181754_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio181754/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getCurrentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio181754_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181754_track_files);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181754_track_titles);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181754_track_descriptions);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181754_track_types);
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181754_playlist.json");
        intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and later only swaps in the current playlist. It then restores the scroll position
     * and applies the same auto-play rule as onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181754));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // An explicit track plays only when the service is stopped, or paused on another list;
            // the index is consumed either way.
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without pending auto play, nothing more is done and autoPlayFirstTrack stays
                // false.
                if (!autoPlayFirstTrack)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }

            // Both auto-play requests are one-shot once the list and the service are known.
            autoPlayFirstTrack = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A preferences file shared under a fixed name, unlike getPreferences, which the list
        // position uses and which is private to this activity.
        return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored "PLAYLIST_MODE" wins; Enum.valueOf throws IllegalArgumentException for a name
     * that is not a constant. Without a stored value the order comes from the activity list, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;

        if (storedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to the first row when nothing was saved.
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    // Player state and current track are stored only when a playlist exists.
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

    private void stopBlinking()
    {
        // Both the timer and the label must exist; the label is then forced visible so it does not
        // stay hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when the service is bound and holds the same list as this activity; receivers
        // and updates ignore the service otherwise.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 no permission is needed, so this is true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony; only a reported phone type of 0, which
        // is PHONE_TYPE_NONE, rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request in
     * refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
            pending = true;

        refreshAnimating = pending;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing unless the service holds this list. An active service shows its position and
     * starts the one-second updater while playing; an inactive one shows "0:00".
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.isActive())
            {
                // The title is set from the service only when the view cache is empty, which
                // playTrack and onStop arrange.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
            else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the list to the manager through its static field first, then sends SAVE naming the
     * same json file.
     */
    private void savePlaylist()
    {
        Intent dummyIntent = new Intent("com.AlteZo.Radio181754.PlaylistManager.action.SAVE", null, this, Radio181754_PlaylistManager.class);

        dummyIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181754_playlist.json");
        Radio181754_PlaylistManager.setCurrentPlaylist(playlist);

        startService(dummyIntent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row, which onContextItemSelected reads
     * back. The header uses the track title when the item exists, and only then is the track info
     * entry added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs telephony as well as the flag, matching the check in
            // setSound.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareItemEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio181754_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the system settings screen opened by requestWriteSettingsPermission.
        if (requestCode == 50)
        {
            // With the settings permission now held, the pending request continues with the
            // storage permission step; a pending pair with either value -1 is skipped.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                    setSoundIfPermitted(pendingPermissionRequest, pendingPermissionItem);
            }
            else
            {
                // Permission still missing: the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the activity list to the service and sends its current index, or 0 without a
        // list; it needs the service bound.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list it moves itself; otherwise only the list's own
            // index moves and the rows are redrawn, without starting playback.
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaybackActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two orders based on the stored or derived order, not only the
            // list's field.
            if (getCurrentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or mode counts as
            // OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Item id -1 means no row, so the default handling applies.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Group 6 only records the item and opens progress dialog 3; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneEnabled)
                {
                    // Each sound action first needs the system settings permission and then the
                    // storage permission; without the former, setSoundIfPermitted runs after the
                    // settings screen returns.
                    if (canWriteSettings())
                        setSoundIfPermitted(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        setSoundIfPermitted(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        setSoundIfPermitted(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareItemEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String text = getShareText(audioItem);
                            // An item with no title or uri falls back to the listening_to text
                            // with the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ThemeResolver.getAppName(this, appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download then play: the play intent is wrapped in a PendingIntent handed to the
            // cache service, to be sent once the file is ready. It carries the list id, manager
            // prefix and a second PendingIntent that reloads the playlist.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code; PendingIntents with
                        // matching intents and the same code would be reused by the system
                        // instead.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181754_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.AlteZo.extra.TITLE", title);

                        Intent loadIntent = Radio181754_PlaylistManager.buildLoadIntent(this, "Radio181754_playlist.json");
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with the autoplay intent starts it.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, service);
                            else
                            {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Download only, skipping live streams and items that are not downloadable,
                    // with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the chosen row is the service's current track on this
            // list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // The current track is rewound in the player and its cached progress reset;
                    // any other track only has its cached progress reset, which needs the cache
                    // service.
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

                    // Rows are redrawn only when something was reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCacheFile(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio181754_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The controls stub gets the radio layout; setInflatedId(-1) leaves the inflated view
            // without an id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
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
        // The adapter may change but the list's size does not depend on its content, so fixed size
        // is declared.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = ThemeResolver.getAppNameResId(this);

        boolean restoringTrackInfo;

        if (bundle != null)
        {
            // Restores the dialog and menu state written by onSaveInstanceState; the keys must
            // match there, including "LastBad7Html".
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            // A pending fetch also counts as restoring track info, which makes the playlist load
            // with a zero max age below.
            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else
            fromNotification = false;

        // Auto play of the first track only on a fresh launch that did not come from a
        // notification.
        autoPlayFirstTrack = bundle == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its json with a 24-hour max
        // age (86400000 ms), or 0 while track info is shown or restored; a plain list is built
        // from the arrays at once and shown.
        if (!Radio181754_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181754_track_types, R.array.Radio181754_track_files);

            if (playlistExpandable)
            {
                refreshEnabled = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio181754/radio_playlist_6";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Radio181754_track_files,
                        R.array.Radio181754_track_titles,
                        R.array.Radio181754_track_descriptions,
                        R.array.Radio181754_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getCurrentPlayOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy and its broadcast will bring the list; only a fresh start
            // computes the expandable flags, a restart keeps the restored ones.
            if (bundle == null)
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Radio181754_track_types,
                        R.array.Radio181754_track_files);

            // An expansion in progress shows the refresh animation right away, or once the menu
            // exists.
            if (Radio181754_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyControlColor for the toolbar theme's text colour.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                // The dialog view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        // Both ways of closing the dialog clear showingTrackInfo, so it is not
                        // saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next request
                // creates it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon; with showShareAction
        // false it is removed.
        if (showShareAction)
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
        else
            menu.removeItem(R.id.share);

        if (refreshEnabled)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a refresh animation requested before the item existed.
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater to the base class with false as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling first stops a running fetch from calling back into this activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                // A share while the service is active uses its now-playing text, unless it is
                // empty or equals no_track, plus the uri of a remote item; otherwise the activity
                // list's current item is shared through getShareText.
                String text = "";

                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text = text + " ";

                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getShareText(playlist.getCurrentItem());

                // Empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeResolver.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle items return false, so the base class also sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback state are saved each time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section shows its heading, divider and text only when its field is non-empty,
            // and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it happens after layout, restoring the saved
                            // position.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for trackInfoItem; its result closes it and opens dialog
            // 2.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                // Live streams get a status lookup, unless their URL failed before; then the
                // dialog opens with no station section.
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(ShoutcastStatus status)
                            {
                                showTrackInfo(item, status);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // A URL without a status page (-1) or with a page that is not one
                                // (-3) is not asked again.
                                if (code == -1 || code == -3)
                                    lastBadHtml = html;
                            }
                        });
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastStatus.empty());
                    return;
                }

                trackInfoItem = item;
                // Shared by both file paths; it clears the loader state, closes the progress
                // dialog and opens the info dialog.
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // The tags give artist, album and year; the title and description are the
                        // item's.
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackTitle = item.title;
                        trackArtist = info != null ? info.artist : "";
                        trackAlbum = info != null ? info.album : "";
                        trackYear = info != null ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset items are read through a file descriptor, with the playlist folder as
                // prefix, e.g. folder "a" and uri "b.mp3" give "a/b.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoLoader = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;

                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item has its tags read from its uri.
                HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(listener);

                trackInfoLoader = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no item the progress dialog is removed on the next main thread pass.
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code maps to sound type as in setSoundIfPermitted; 0 in grantResults means
        // granted. An empty result, as after a cancelled request, does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPermissionItem, 1);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPermissionItem, 2);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setSound(pendingPermissionItem, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded: a status of EXPANDED expands again, and SAVED
        // reloads with a 24-hour max age.
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Radio181754_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Saved only while a fetch is pending, so onCreate can tell.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // The scroll position is read from the live dialog view so the restored dialog
                // reopens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshEnabled);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        podcastPlayMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBinding blocks a second bind before the first connects.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action intent carries the player type for the service.
            Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop clears the fields,
        // so every registration is matched by one unregister.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.AlteZo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.AlteZo.Radio181754.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the UI with the already bound service; a new binding refreshes it on connect.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio181754_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even a bind still in progress.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch colour; the control bar keeps its background then.
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }

        // The toolbar text colour is passed on, with -1 meaning the theme colour.
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the controls from service broadcasts; each broadcast is ignored unless the service
     * holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
                return;

            if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;

                    // Preparing shows the new title and resets the position to zero before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    // Playing refreshes the position, restarts the updater and stops blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Stopped resets the bar and time, shows play and clears the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state change so their indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is shown on the bar when there is one and always as time text.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while stopped with a real title showing, the title is
                // cleared instead.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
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
                String error = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity list, and
     * errors or a failed load are handled here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playerActive;
            PlaylistStatus status;
            String statusText;

            if ("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced: true when the service is bound and either
                // has no list or holds the same list as the old one.
                playerActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // A loaded list starts with repeat off and the stored shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlayOrder();

                Playlist temp = Radio181754_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again after being shown.
                    savePlaylist();

                    if (playerActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI and the blink state follow the service once the new list is in place.
                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playerActive = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlayOrder();

                Playlist temp = Radio181754_PlaylistManager.getCurrentPlaylist();

                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (playerActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.AlteZo.Radio181754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.AlteZo.Radio181754.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusText = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for an unknown status name;
                    // only ERROR_EXPANDING has an effect.
                    status = PlaylistStatus.valueOf(statusText);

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
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Read by both the background and the post-execute step, so it must be set before execute.
         */
        Radio181754 activity;

        @Override
        protected Object doInBackground(Object params[])
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Both gates come from NetworkState; the first decides whether saved files are
                // kept, the second whether queued downloads start.
                boolean networkAvailable = NetworkState.isCacheAllowed();
                boolean cacheAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Only on the service's own list does an item count as playing; otherwise an
                    // empty item is compared, so no item matches.
                    boolean playlistTarget = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistTarget ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = activity.playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        boolean isCurrentlyPlaying = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isCached(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // A saved item stays saved only while the first gate allows it and its
                            // file exists; otherwise it is unsaved.
                            if (cacheItem.saved)
                            {
                                if (!(networkAvailable && activity.cacheFileExists(cacheItem.path)))
                                {
                                    activity.audioCacheService.setItemSaved(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                            {
                                if (networkAvailable && activity.cacheFileExists(cacheItem.path))
                                    activity.audioCacheService.setItemSaved(fromUri, true);
                                else
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);

                                changed = true;
                            }

                            CacheItem.State cacheState = cacheItem.state;

                            // Queued items start downloading when allowed, skipping live streams
                            // and items that are not downloadable.
                            if (cacheAvailable && cacheState == CacheItem.State.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                    && (!playlistTarget || !isCurrentlyPlaying))
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.State.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused, regardless of cache entry.
                        if (playlistTarget && isCurrentlyPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemState(fromUri, activity.audioService.isStreaming()
                                        ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only saved and downloaded states are reconciled.
                    int fileCount = activity.playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String fromUri = item.uri;

                        if (!activity.audioCacheService.isCached(fromUri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                        if (cacheItem.saved)
                        {
                            if (networkAvailable && activity.cacheFileExists(cacheItem.path))
                                continue;

                            activity.audioCacheService.setItemSaved(fromUri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                continue;

                            if (networkAvailable && activity.cacheFileExists(cacheItem.path))
                                activity.audioCacheService.setItemSaved(fromUri, true);
                            else
                                activity.audioCacheService.setItemState(fromUri, CacheItem.State.NONE);
                        }

                        changed = true;
                    }
                }
            }

            // Autoboxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and some state changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }

    }

}
