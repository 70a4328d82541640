package com.AlteZo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with android.media.MediaPlayer. Activities bind to it (the
 * binder is a ServiceBinder) to hand it their playlist and read its state, and send it intents
 * with the actions below (com.AlteZo.audio.action.*). It reports through local broadcasts
 * (com.AlteZo.broadcast.*): STATE_CHANGED (extras STATE, the PlayerState name, PLAYER_TYPE and
 * AUDIO_ITEM, the current track),
 * TRACK_CHANGED, POSITION_CHANGED (SEEK_POSITION, ms, every second while playing), ERROR
 * (ERROR_MESSAGE) and NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT). A kept copy of a track (see
 * AudioCacheService) is played instead of its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.AlteZo.audio.action.";
    /** Binding or starting only: no playback change. */
    /** Plays TRACK_INDEX (else the current track); resumes the current track when paused. */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    /** Moves the playing or paused track to SEEK_POSITION (ms). */
    private static final String ACTION_SEEK = ACTION_PREFIX + "SEEK";
    /** Sent around an interstitial ad: resume (AUDIO_ITEM, if given, must be the paused track). */
    private static final String ACTION_PLAY_IF_PAUSED = ACTION_PREFIX + "PLAY_IF_PAUSED";
    private static final String ACTION_PAUSE_IF_PLAYING = ACTION_PREFIX + "PAUSE_IF_PLAYING";

    private static final String EXTRA_TRACK_INDEX = "com.AlteZo.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.AlteZo.extra.PLAYER_TYPE";
    /**
     * With PLAY: the id of the playlist the track belongs to. When the service holds another
     * playlist (e.g. it was restarted), it sends PLAYLIST_LOAD_INTENT, shows TITLE, and plays the
     * track once the playlist manager (whose action prefix is PLAYLIST_MANAGER_PREFIX) has loaded
     * that playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.AlteZo.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.AlteZo.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUDIO_ITEM = "com.AlteZo.extra.AUDIO_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.AlteZo.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.AlteZo.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.AlteZo.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.AlteZo.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.AlteZo.broadcast.";

    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, told by the playlist managers about playlists they load. */
    private static AudioService instance;

    /** The kind of player the last client asked for (3 for a radio station). */
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoPlay;

    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle = "";
    private BroadcastReceiver pendingReceiver;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist; a PLAY request waiting for it now plays.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * A playlist manager expanded a playlist: a PLAY request waiting for it plays from the
     * expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Managers call from their worker thread; the playlist is taken on the main thread.
     */
    private static void deliver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingTrackIndex;
                        service.clearPending();
                        service.playlist = loaded;
                        if (loaded.size() == 0) {
                            service.setState(PlayerState.Stopped);
                        }
                        service.play(index);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.update(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        clearPending();
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action) || ACTION_PAUSE_IF_PLAYING.equals(action)) {
            pause();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlayerState.Paused && (item == null || item.isSameAs(currentItem))) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_SEEK.equals(action)) {
            seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
        }
        return START_NOT_STICKY;
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist; the track being played goes on. With autoplay on, its current track
     * starts.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
            if (autoPlay && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * A track is preparing, playing or paused.
     */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    /**
     * Playing a live stream.
     */
    public boolean isStreaming() {
        return state == PlayerState.Playing && currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * The position in the playing or paused track (ms), or -1.
     */
    public int getPosition() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The title of the active track, or "" when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track last started; it stays after a stop.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Back to the start of the active track.
     */
    public void rewind() {
        seekTo(0);
    }

    /**
     * Resumes the paused track when asked for it (or for no track in particular); otherwise
     * starts the asked track, the current one, or the first.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (state == PlayerState.Paused && (index < 0 || index == playlist.getCurrentIndex())
                && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
            resume();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        try {
            setDataSource(player, currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
    }

    /**
     * A kept copy first, then a bundled asset (under the playlist's folder), else the address.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        File kept = new File(AudioCacheMap.DEFAULT_CACHE.getFilePath(item.uri));
        if (item.isDownloadable() && kept.isFile()) {
            mediaPlayer.setDataSource(kept.getPath());
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player && state == PlayerState.Preparing) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The next track by the playlist's modes, or the end of playback.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        return true;
    }

    /**
     * The current track cannot be played: stopped, then ERROR (so the message stays on screen).
     */
    private void fail() {
        String title = currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : (currentItem != null ? currentItem.uri : "");
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        if (state != PlayerState.Stopped) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastPosition(0);
        }
    }

    private void seekTo(int position) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sends PLAYLIST_LOAD_INTENT and waits for the playlist; a manager that cannot load it ends
     * the wait with an error.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        clearPending();
        releasePlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    clearPending();
                    setState(PlayerState.Stopped);
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        pendingTitle = title != null ? title : "";
        setState(PlayerState.Preparing);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPending();
                setState(PlayerState.Stopped);
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcast(intent);
        if (newState == PlayerState.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        String text = "";
        if (newState != PlayerState.Stopped && pendingPlaylistId != null) {
            text = pendingTitle;
        } else if (newState != PlayerState.Stopped && currentItem != null) {
            text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        }
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcast(textIntent);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
