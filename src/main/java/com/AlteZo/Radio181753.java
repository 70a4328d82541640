/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback by
 * sending action intents to AudioService while bound to it, reading its state back through local
 * broadcasts. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio181753_PlaylistManager, whose broadcasts replace the local playlist and hand it to the
 * service while keeping the service's current track. Long-pressing a row offers track details,
 * sharing, cache actions, and setting the track as ringtone, notification or alarm sound. Details
 * are fetched by a background task behind a progress dialog; the ringtone options pass through
 * write-settings and storage permission steps first. onStart binds the service and registers the
 * receivers; onStop unbinds, unregisters and saves the playlist, so broadcast-driven updates
 * happen only between those two calls.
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
import android.graphics.Color;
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
 * The activity is its own listener for the control buttons. It also passes itself as both row
 * click and row context-menu listener when updatePlaylistAdapter creates the AudioListAdapter.
 */
public class Radio181753 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Color.WHITE marks the value as not yet resolved, and onCreate then replaces it with
     * ThemeResolver.getAppNameResId. The share paths pass it to ThemeResolver.getAppName for their
     * fallback text.
     */
    int themeColor = Color.WHITE;
    /**
     * Set only from onToolbarSwatchReady, and only when the extracted muted color is not white; it
     * is then painted onto the music_controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * These fields hold the content of the track details dialog (id 2). onPrepareDialog's
     * callbacks or setShoutcastTrackInfo fill them before showDialog(2), and onSaveInstanceState
     * stores them so the dialog can be refilled after recreation. An empty or null optional field
     * hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It must be set before showDialog(3), because
     * onPrepareDialog(3) reads it to pick the task. When it is non-null in saved state, onCreate
     * uses a zero max age for any playlist request it sends.
     */
    AudioItem pendingTrackItem;
    /**
     * Task currently fetching details. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and every completion path clears it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the value the stream status task reported as having no usable status page.
     * hasNewBadHtml compares item URIs against it so that stream is not queried again, and
     * volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the refresh action appears, whether onStop saves the playlist and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch: it is false when there is saved state or when the intent
     * carries fromNotification. It is cleared once updatePlaylistAdapter or onServiceConnected has
     * made its autoplay decision.
     */
    private boolean autoPlayOnStart;
    private boolean activityRetained;
    /**
     * True while the details dialog is meant to be visible; the OK button and cancel reset it. It
     * is saved in instance state, and when restored it makes onCreate use a zero max age for the
     * playlist request.
     */
    boolean showingTrackInfo;

    /**
     * Together with pendingTrackIndex this carries one ringtone request across the settings screen
     * and permission dialogs: code 1 is ringtone, 2 notification, 3 alarm. A -1 in either field
     * means nothing is pending, and each path resets both to -1 when it finishes or is declined.
     */
    private int pendingRequestCode    = -1;
    private int pendingTrackIndex     = -1;
    private PlayerType playerMode     = PlayerType.STREAM;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs. refreshSpinning remembers a spin
     * requested before that, which onCreateOptionsMenu replays. needRefreshAction decides whether
     * the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private Playlist playlist;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    private int controlColor = 0xDFFFFFFF;
    private int controlAccentColor = 0xDFFFFFFF;

    /**
     * Both views are looked up lazily. onStop clears seekBar and only resetProgress looks it up
     * again, so progress code checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * audioService comes from the playback binder in onServiceConnected, and audioCacheService
     * from cacheConnection. Most cache actions check audioCacheService for null and then start
     * AudioCacheService with an intent instead.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound becomes true in onServiceConnected. bindingStarted is true from any bindService
     * call until onStop. onStart binds only when both are false, so playTrack and onStart do not
     * bind twice.
     */
    private boolean serviceBound    = false;
    private boolean cacheBound;
    private boolean bindingStarted  = false;

    /**
     * These flags decide which context-menu entries exist and whether share sits in the toolbar.
     * The handlers check them again before acting.
     */
    private boolean ringtoneAllowed     = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed        = true;
    private boolean shareAllowed        = true;
    private boolean shareInToolbar      = true;

    /**
     * Flipped on each blinkTask tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the UI thread. Runnables posted from task callbacks therefore
     * run there, after the current dialog callback has returned.
     */
    private final Handler handler = new Handler();

    private int rotation                    = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when absent. It is consumed once, in
     * updatePlaylistAdapter or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack               = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    private TextView trackTitleView;

    private LocalBroadcastManager broadcastManager;

    static private boolean firstLaunch                      = true;

    private AudioCacheBinding cacheLoader;

    /**
     * One static helper shared by all instances; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio181753_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Gives "radio_event": "Radio" lowercased to "radio", with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A white muted color means no usable swatch, so the controls keep their background. The
     * accent is passed on regardless, and a white accent makes applyThemeColors use the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int accentColor) {
        if (mutedColor != Color.WHITE) {
            toolbarColor = mutedColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Chooses the control color in three steps. A non-white accent is used directly; a white
     * accent takes the toolbar theme's text color when the theme attribute resolves to a nonzero
     * resource id; otherwise the previous controlColor stays. controlAccentColor starts as that
     * color and is replaced by the theme's secondary color. Each view is null-checked because the
     * controls layout may not have been inflated.
     */
    private void applyThemeColors(int controlAccentColorFromTheme) {
        if (controlAccentColorFromTheme == Color.WHITE) {
            int toolbarResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                int primaryAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                controlColor = primaryAccent;
            }
        } else {
            controlColor = controlAccentColorFromTheme;
        }

        controlAccentColor = controlColor;
        int toolbarResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarResId), controlColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps only the icon's alpha and paints every visible pixel with controlColor,
            // so the icons take that color whatever color they were drawn in.
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Negative indices, such as a row that no longer has a position, are ignored; any other index
     * starts that row playing.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids carry the track index, which onContextItemSelected
     * reads back: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is added for an
     * invalid index. The details entry needs a non-null item, and the ringtone entry also needs a
     * device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
     * An item id of -1 carries no track index, so super handles it. Otherwise the group id picks
     * the action and the item id is the playlist index. Every handled group returns true, and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    // Must be set before showDialog(3): onPrepareDialog(3) reads it to start the
                    // fetch, and a null item makes it remove the dialog at once.
                    pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // The break inside the if skips the settings request. With write access, which
                    // before Android M is always reported, the flow goes straight to the storage
                    // permission check. Without it, the same code and index are kept for after the
                    // settings screen.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlaying = getNowPlayingText(selected);
                            // An item with neither title nor URI gives an empty string, so the
                            // text falls back to listening_to with the app name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: a PLAY intent for this index is wrapped in a PendingIntent and
            // handed to the cache service, which can fire it when the download is done. A second
            // PendingIntent carries the playlist load request. Live streams and items that are not
            // downloadable are skipped without a message.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code per PendingIntent matters. PendingIntent.getService
                        // with the same code and an equal intent returns the existing one, and
                        // with flags 0 its old extras stay, so a second track would play the first
                        // one's index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181753_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.AlteZo.extra.TITLE", title);
                        }
                        // The load intent lets whoever fires the PLAY intent ask the playlist
                        // manager for the same JSON playlist file first.
                        Intent loadIntent = Radio181753_PlaylistManager.createLoadIntent(this, "Radio181753_playlist.json");
                        playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Plain download: when not bound, a DOWNLOAD intent with autoplay off
                        // starts the service; when bound, downloadFile is called directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback, so nothing
            // happens without it.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so a long-press on another row never stops unrelated playback.
                // Autoplay is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the service's current track the player rewinds and the saved progress is
            // reset to 0. For any other row only the saved progress is reset, which needs the
            // cache service. Rows are redrawn only when one of these happened.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.rewind();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deleting uses the DELETE intent when the cache service is not bound, and
                        // a direct call otherwise.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCacheFile(selected.uri);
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
     * Order matters here. The control layout must be inflated from the stub before the buttons are
     * looked up, and the list needs its layout manager before updatePlaylistAdapter sets an
     * adapter. Saved state is read before the playlist request because it changes the max age
     * used.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio181753_activity_title);
        ViewStub audioControlContainer = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlContainer != null) {
            audioControlContainer.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, which makes the inflated root keep the id from radio_controls
            // instead of taking a new one.
            audioControlContainer.setInflatedId(-1);
            View view = audioControlContainer.inflate();
            if (view == null) {
                audioControlContainer.setVisibility(View.GONE);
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

        // The layout must contain the recycler view, since trackList is used without null checks
        // in several places. Fixed size tells the list that its own size does not change with the
        // adapter contents.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (themeColor == Color.WHITE) {
            themeColor = ThemeResolver.getAppNameResId(this);
        }

        // A details fetch that was running when the activity was torn down makes the playlist load
        // below use a max age of 0.
        boolean needExpandAfterRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needExpandAfterRestore = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean launchedFromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings saved state, so autoplay stays off. A launch from the
        // notification also leaves it off. Only a fresh launch without that extra starts playback.
        autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;
        // When the manager is idle, an expandable playlist is requested from it. Otherwise the
        // playlist is built right here from the four resource arrays, with shuffle from
        // preferences and repeat off, and shown at once.
        if (!Radio181753_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio181753_track_types, R.array.Radio181753_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when details dialog state is being restored, else 24 * 60 * 60
                // * 1000 = 86,400,000 ms, one day. The playlist arrives later through
                // PlaylistManagerReceiver.
                requestPlaylistLoad(showingTrackInfo || needExpandAfterRestore ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio181753/radio_playlist_16";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio181753_track_files,
                        R.array.Radio181753_track_titles,
                        R.array.Radio181753_track_descriptions,
                        R.array.Radio181753_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistAdapter();
            }
        } else {
            // The manager is already busy, so no new request is sent. On a fresh launch
            // expandability is worked out again so the refresh item appears; saved state already
            // carries it. A running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio181753_track_types, R.array.Radio181753_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio181753_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing white sends applyThemeColors down its theme path, since no toolbar swatch has
        // been extracted yet.
        applyThemeColors(Color.WHITE);
    }

    /**
     * These are managed dialogs: onCreateDialog runs once per id until removeDialog, and
     * onPrepareDialog runs on every showDialog. Id 2 is the details view; id 3 is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill its child views and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface infoDialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface infoDialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface progress) {
                        // Removing dialog 3 makes the next showDialog(3) build a new one and run
                        // onPrepareDialog again, which starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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
     * For id 2 the fields are copied into the view. Each optional section (artist, album, year,
     * status, description) shows its heading, divider and text only for a non-empty string, and
     * hides all three otherwise. For id 3 a fetch starts: live streams query the status page,
     * assets are read through a file descriptor, and other URIs go over HTTP.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY comes from saved state and is reset to 0
                                    // whenever new details are loaded, so fresh details start at
                                    // the top.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // Copied into a final local so the callbacks below still see this item after
            // pendingTrackItem is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI equal to lastBadHtml already failed with no status page, so the
                    // network query is skipped and the dialog shows an empty status straight away.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.LoadCallback shoutcastListener = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastStatus info) {
                                onTrackInfoReady(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only -1 and -3 (no status page, or not a status page) keep the
                                // URL; a network error is tried again next time.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // The task runs off the UI thread with the stream URI. Its onLoaded leads
                        // to onTrackInfoReady, which swaps in the details dialog.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, ShoutcastStatus.empty());
                    return;
                }
                pendingTrackItem = item;
                // Tag values win when the task returns a result, and a null result falls back to
                // the item's own fields. Status text is always cleared and the description always
                // comes from the item; then dialog 3 is swapped for dialog 2.
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo taggedItem) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = taggedItem != null ? taggedItem.title : item.title;
                        trackInfoArtist = taggedItem != null ? taggedItem.artist : item.artist;
                        trackInfoAlbum = taggedItem != null ? taggedItem.album : item.album;
                        trackInfoYear = taggedItem != null ? taggedItem.year : item.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "song.mp3" give "audio/song.mp3". A null
                        // or empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor. The catch then shows the dialog with the title and
                        // description only.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // Posted so removeDialog and showDialog run after this onPrepareDialog
                            // call has returned, not while dialog 3 is still being prepared.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setShoutcastTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                HttpTrackInfoTask remoteTask = new HttpTrackInfoTask(tagListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, so the progress dialog is removed once preparation has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then on the UI thread swaps dialog 3 for dialog 2
     * filled from the stream status.
     */
    private void onTrackInfoReady(final AudioItem item, final ShoutcastStatus info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null info, or the ShoutcastStatus.empty() instance compared by reference, leaves just the
     * item title and an empty status. Otherwise a non-empty song title goes below the station
     * title after a blank line. The status text lists, one per line: online or offline (a nonzero
     * streamStatus means online), current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always emptied, so those sections hide.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastStatus info) {
        String shoutcastText;
        if (info != null && info != ShoutcastStatus.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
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
     * Builds "title (artist, album, year)" from the fields present: title "Song" with artist "A"
     * and year "1999" gives "Song (A, 1999)". A remote item adds a space and its URI, and without
     * a title the URI alone is used. The result is wrapped in listening_to. An empty result
     * returns "", so callers can substitute the app name.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Play hands the local playlist to the service and starts from its current index, or 0 without
     * a playlist. Pause and stop only reach a bound service. Previous and next go to the service
     * when it plays this playlist; otherwise they only move the local cursor and redraw the rows.
     * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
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
            // isPlayingCurrentPlaylist is true only with a non-null audioService, so the service
            // can be used here without another check.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Acts only when the service holds this playlist. While the service is active, the time shows
     * the position through TimeFormatter, or "0:00" when it reports -1, and progressRunnable is
     * queued for one second later while playing. The title is read from the service only when
     * trackTitleView is null, which playTrack forces.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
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

    /**
     * Maps a URI to its cache path and checks that the file exists. Without a bound cache service,
     * or with a null or empty URI, it answers false.
     */
    private boolean isCachedFile(String uri) {
        boolean exists = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String path = audioCacheService.getFilePath(uri);
            exists = new File(path).exists();
        }
        return exists;
    }

    /**
     * True when the URL differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewBadHtml(String url) {
        boolean newHtml = false;
        if (url != null) {
            newHtml = !url.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * Asks the playlist manager for the saved JSON playlist, passing the given milliseconds as
     * MAX_AGE_MILLISECS. The reply arrives in PlaylistManagerReceiver: a loaded playlist replaces
     * the local one, and a not-loaded reply starts expandPlaylist.
     */
    private void requestPlaylistLoad(long delayMillisecs) {
        Intent loadIntent = new Intent("com.AlteZo.Radio181753.PlaylistManager.action.LOAD", null, this, Radio181753_PlaylistManager.class);
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181753_playlist.json");
        loadIntent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillisecs);
        startService(loadIntent);
    }

    /**
     * Remembers the request, then checks storage permission. If it is granted, the sound is set at
     * once and the pending fields are cleared. If it was denied before, a rationale dialog comes
     * first. Otherwise the system request goes out with requestCode, and
     * onRequestPermissionsResult maps 1, 2 and 3 to ringtone, notification and alarm.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because the listener runs
                                        // later. A negative answer, like a cancel, drops the
                                        // pending request.
                                        ActivityCompat.requestPermissions(Radio181753.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else { // Permission is already granted
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. Back or a touch
     * outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The system settings screen for this package is opened with a package: data URI. Its return
     * lands in onActivityResult with code 50, which re-checks access and continues with the
     * storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface confirmDialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * False without a service or local playlist; otherwise Playlist.isSameAs decides whether the
     * service holds the playlist shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isCurrent = playlist != null && playlist.isSameAs(servicePlaylist);
        }
        return isCurrent;
    }

    /**
     * A missing TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE, as on a Wi-Fi only
     * tablet, hides and blocks the ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Settings.System.canWrite exists only from Android M (API 23). Below that the answer is true
     * without a check.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Receives status from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionResponse = intent.getAction();
            if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(actionResponse)) {
                "com.AlteZo.SetRingtoneService.ERROR".equals(actionResponse);
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Callers therefore pass types derived from request codes 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist, so playback from another
         * playlist never changes these controls. The STATE extra must name a PlayerState constant,
         * since valueOf throws otherwise. Preparing counts as playing for the buttons, and Paused
         * stops the blinking with the time left visible. Stopped resets progress and blanks the
         * title unless it already says no_track. Every state change redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
                    intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Update the currently visible items
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is both the seek bar progress and, through TimeFormatter,
                    // the time text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                } else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped and the title is not
                    // already no_track, new text is replaced by "", which keeps the title blank
                    // after a stop.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Loaded and expanded playlists replace the local one, with repeat forced OFF and shuffle
         * from preferences, then go to the service and the list. A not-loaded reply falls back to
         * expansion. An expansion result or an ERROR_EXPANDING error ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean refreshPlayer;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service takes the new playlist only if
                // it had none or held the old local one.
                refreshPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = playlistRepeatOff();
                shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio181753_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after playlist is reassigned, since syncPlaylistToService compares
                    // against that field.
                    syncPlaylistToService(playlist);

                    updatePlaylistAdapter();
                    // Only loaded playlists are saved here; the expansion request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean isPaused = audioService.getState() == AudioService.PlayerState.Paused;
                        if (isPaused) {
                            stopBlinking();
                        }
                    }
                }
            } else if ("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                refreshPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = playlistRepeatOff();
                shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio181753_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    updatePlaylistAdapter();

                    if (refreshPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.AlteZo.Radio181753.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Called with the playlist just assigned to the field. If the service holds no playlist, it
     * takes the new one directly. If the service's playlist isEqualTo the field, the index search
     * is skipped. If it is not isSameAs the new playlist, the method returns and the service keeps
     * its own. Otherwise the service's current item is found in the new playlist, first with
     * indexOf and then by URI; an item at index 4 sets the current index to 4. The player state is
     * copied over.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Keep the service's current track when it plays the same playlist
                Playlist.init();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is
                    // still its current item; otherwise the item is searched for again.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        servicePlaylistIndex = -1;
                        if (serviceItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Update the service to use the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes a playlist built from the key and modes, without the resource arrays, as the
     * manager's current playlist. It then sends EXPAND with the four array ids and the file name,
     * asking the manager to save afterwards. The manager answers with EXPANDED or ERROR, which end
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.AlteZo.Radio181753.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181753_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio181753/radio_playlist_16";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio181753_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",          R.array.Radio181753_track_files);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",         R.array.Radio181753_track_titles);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",   R.array.Radio181753_track_descriptions);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",    R.array.Radio181753_track_types);
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181753_playlist.json");
        expandIntent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. Autoplay runs only when the service is stopped, or paused on another playlist: an
     * explicit autoPlayTrack is played and cleared, else autoPlayOnStart plays track 0. Without a
     * service nothing is consumed, and onServiceConnected makes the decision instead.
     */
    private void updatePlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181753));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Moves the local cursor first, then needs both the adapter's item and a service. The PLAY
     * intent carries the index, and trackTitleView is cleared so the next refresh re-reads the
     * title. If the service is not bound yet, the same intent binds it, and bindingStarted keeps
     * onStart from binding again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast's text is replaced and the
     * Toast is shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and for the ringtone type a phone radio. Each failure shows its own toast. When all
     * pass, SetRingtoneService gets the item, folder and type. A pending index of -1 fails the
     * index check.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        // A fixed file name, unlike getPreferences, which the scroll position uses and which is
        // separate for each activity class.
        return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins, and it must be a ShuffleMode name since valueOf throws
     * otherwise. Without one, the local playlist's mode is used, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    /**
     * Updates the local and service playlists and persists the choice. commit writes
     * synchronously, so the value is stored before the toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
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
     * Loaded and expanded playlists always get OFF from here.
     */
    private static Playlist.RepeatMode playlistRepeatOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on the service and the local playlist, and stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
     * The default of 0 scrolls to the top when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. The playlist's playerState must be non-null here,
     * since name() is called on it.
     */
    private void saveScrollPosition() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Starts only once the time view has been found. The view is made visible so the blink begins
     * from a shown state.
     */
    private void startBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text in statusText even when the view is not found, so it survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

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
     * Updates the position and reposts itself every 1000 ms while the service plays, stopping as
     * soon as it does not; a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    } else {
                        return;
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    } else {
                        return;
                    }
                }
            }
        }
    };

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Manages connection to the media player service
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Sets serviceBound, so playTrack refreshes instead of binding again, and updates the
        // controls before the playlist exchange below.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                boolean isPaused = audioService.getState() == AudioService.PlayerState.Paused;
                if (isPaused) {
                    stopBlinking();
                }
            }
            // When the service already holds this playlist, its object replaces the local one, so
            // both share one current index. A missing or empty service playlist gets the local one
            // instead. Autoplay never interrupts playback, as in updatePlaylistAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoPlayTrack is played here without checking the service state.
                // Track 0 on start needs a stopped service, or one paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }  else if (autoPlayOnStart) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is reset; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /*
     * Manages connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at its shared cache file, then merges this screen's own cache
        // file into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio181753_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound  = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; the tick rate comes from
     * BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);

                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Once the menu is built, the refresh item's action view expands now; before that,
     * refreshSpinning asks onCreateOptionsMenu to do it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, so a spin requested before the menu existed is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Share becomes an always-shown toolbar icon when shareInToolbar, and is removed otherwise.
     * The refresh item stays only when needRefreshAction, and a spin requested earlier is replayed
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share = null;
        if (shareInToolbar) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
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
     * Refresh saves the scroll position and re-expands the playlist. Share prefers the service's
     * now-playing text, skipping no_track, plus the URI of a remote item; without an active
     * service it uses the local current item. An empty result falls back to the app name. The
     * shuffle items leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                String shareUrl = null;
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        shareUrl = item2.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += shareUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String themeName = ThemeResolver.getAppName(this, themeColor);
                    nowPlaying = getString(R.string.listening_to, themeName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Returns true for handled items, otherwise whatever super answers.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The scroll offset is read from the dialog only while it is showing. The keys must match
     * those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds with a START intent when neither bound nor binding, then registers the three receivers
     * with LocalBroadcastManager, which delivers only broadcasts sent inside this process. The
     * null checks keep a receiver from being registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent playIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receives state change events from the AudioService.
            IntentFilter audioFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.AlteZo.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Receives status from the SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Receives state change events from the PlaylistManager.
            IntentFilter playlistFilter = new IntentFilter("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.AlteZo.Radio181753.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.AlteZo.Radio181753.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Fills the controls from the service when it is already connected.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so restoreScrollPosition in the next updatePlaylistAdapter returns to the
        // same row.
        saveScrollPosition();
        activityRetained = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache sync, unbinds and unregisters the receivers. It also drops
     * cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio181753_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets bindingStarted, so the next onStart binds again. A bind whose callback
        // has not arrived yet is unbound too.
        if (serviceBound || bindingStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // Cleared so setTrackTitle and resetProgress find the views again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the playlist is published as the manager's current
     * playlist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.AlteZo.Radio181753.PlaylistManager.action.SAVE", null, this, Radio181753_PlaylistManager.class);
        saveIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181753_playlist.json");
        Radio181753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Cancelling the fetch first keeps its callback from opening dialogs after the activity is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Code 50 is the return from the write-settings screen, and the decision rests on
     * canWriteSettings, not resultCode. With access, the pending request continues to the storage
     * check; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only for expandable playlists: ads are refreshed and the manager's saved status decides
     * the next step. EXPANDED re-expands; SAVED loads with a one-day max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus newPlaylistStatus = Radio181753_PlaylistManager.readStatus(this);
            if (newPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (newPlaylistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Codes 1 to 3 come from checkRingtonePermission. An empty grantResults, as for an interrupted
     * request, sets nothing. The pending fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Reconciles the cache records with the playlist off the UI thread. Saved entries whose file
     * is gone, or entries when caching is not allowed, are unsaved; DOWNLOADED entries become
     * saved if the file exists, and NONE otherwise. With a service, QUEUED entries are downloaded
     * when allowed, stale PLAYING or STREAMING entries become STOPPED, and the service's current
     * track is marked STREAMING, PLAYING or PAUSED. onPostExecute redraws the rows if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Radio181753 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean itemWasUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem serviceItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean serviceItemIsCurrent = false;
                    // isCancelled is checked on every pass, so onStop's cancel ends the walk
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            serviceItemIsCurrent = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean validFile = cachingAllowed && activity.isCachedFile(cacheItem.path);
                                    if (!validFile) {
                                        // The file no longer exists or is no longer valid
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        itemWasUpdated = true;
                                    }
                                } else {
                                    // The file is marked as downloaded (but not saved)
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean validFile = cachingAllowed && activity.isCachedFile(cacheItem.path);
                                        if (validFile) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            // The file no longer exists
                                            activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        itemWasUpdated = true;
                                    }
                                }
                                CacheItem.State cacheState = cacheItem.state;
                                // A queued download starts only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Example: a row still marked PLAYING from earlier, while the
                                    // service now plays another track, is set to STOPPED.
                                    if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) && !(serviceHasPlaylist && serviceItemIsCurrent)) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                        itemWasUpdated = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (serviceHasPlaylist && serviceItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    itemWasUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    itemWasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean validFile = cachingAllowed && activity.isCachedFile(cacheItem.path);
                                    if (!validFile) {
                                        // The file no longer exists
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        itemWasUpdated = true;
                                    }
                                } else {
                                    // The file is marked as downloaded (but not saved)
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean validFile = cachingAllowed && activity.isCachedFile(cacheItem.path);
                                        if (validFile) {
                                            activity.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            // The file no longer exists
                                            activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                        itemWasUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // The cache service has not started.
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(itemWasUpdated);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do here
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemWasUpdated = (Boolean) result;
            // No redraw after cancellation or when nothing changed, and only when a list view
            // exists.
            if (!isCancelled() && itemWasUpdated && activity.trackList != null) {
                RecyclerView.Adapter<?> adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
