/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * cached files handled by a bound AudioCacheService. The Playlist comes from one of two places. If
 * the track resources are expandable, it arrives through broadcasts from
 * Radio181780_PlaylistManager after load, expand and save requests. Otherwise it is built directly
 * from resource arrays. Buttons, list taps, the context menu and the options menu become intents
 * started on AudioService, and local broadcasts from the service update the title, time text, seek
 * bar and play/pause buttons. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so most service calls first check audioService for null.
 * Context menu entries can also set a track as a ringtone, notification or alarm sound after
 * write-settings and storage permission steps, open a track-info dialog filled by background
 * tasks, or share a now-playing text.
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

public class Radio181780
		extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnItemContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * One helper shared by all instances; isParentReachable asks it about this activity with the
	 * "material" key.
	 */
	private static AndromoActivity.AndromoHelper compatHelper = new AndromoActivity.AndromoHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;
	/**
	 * True while dialog 2 (track info) is on screen; its buttons and cancel clear it, and onCreate
	 * uses the restored value to force an immediate playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description, saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog after the text is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item once refreshMenuItem is known.
	 */
	private boolean progressWhenReady;

	/**
	 * Only when true does onCreateOptionsMenu keep the refresh item; it follows whether the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Starts at -1 and is filled in onCreate from ThemeResolver.getAppNameResId; the share
	 * fallbacks pass it back to ThemeResolver.getAppName.
	 */
	int lastRecyclerIndex = -1;

	/**
	 * The trackInfo strings are written by the two showTrackInfo methods, read by onPrepareDialog
	 * for dialog 2, and saved and restored with instance state so a recreated activity shows the
	 * same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is under way for dialog 3; a non-null value is saved as
	 * "GettingTrackInfo" so onCreate treats the lookup as interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; dialog 3's cancel listener and onDestroy cancel it with
	 * interruption allowed.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Holds the string last passed to a StreamInfoTask onError with code -3 or -1; isNewBadHtml
	 * compares a stream URI with it, and when they are equal dialog 3 skips the stream lookup.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	/**
	 * Decides whether the playlist goes through the manager service (load, expand, save) or is
	 * built from resources in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * True only for a fresh launch that did not come from a notification; consumed once by
	 * onServiceConnected or refreshList, whichever runs with both the playlist and the service
	 * ready.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;

	/**
	 * Pending ringtone row and menu type (1 to 3), kept across the permission dialogs, the
	 * settings screen and the permission callback; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneIndex = -1;
	private int pendingRingtoneType = -1;

	private AudioCacheBinding cacheInfo;

	private PlayerType playlistMode = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;
	/**
	 * Tint for the control icons and the text colour for the title and time; applyToolbarColors
	 * overwrites it from the toolbar theme or from the swatch colour.
	 */
	private int iconColor = -536870913;
	private int iconColorSecondary = -536870913;

	private AudioService audioService;
	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop. bindRequested is
	 * set as soon as bindService is called, so onStart and playTrack do not bind a second time
	 * before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;
	/**
	 * Flipped on each run of progressHandler so the time view alternates between visible and
	 * invisible.
	 */
	private boolean progressToggle = false;

	/**
	 * Created on the thread that builds the activity; the showTrackInfo methods and dialog 3 post
	 * through it, so dialog work runs on that thread even when a task callback arrives elsewhere.
	 */
	private final Handler mainHandler = new Handler();

	private String statusText;

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; a value of 0 or more is
	 * played once the service and the list are both ready, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the player's
	 * state, off the main thread, and redraws the list if any record changed. The task reads the
	 * playlist and both services directly through host.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio181780 host;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			// Set whenever a cache record is rewritten; onPostExecute redraws the list only when
			// it is true.
			boolean changed = false;
			if (host.playlist != null && host.audioCacheService != null) {
				// Both network flags are read once per run, so a change in the middle of a pass is
				// not seen until the next run.
				boolean networkAvailable = NetworkState.isCacheAllowed();
				boolean autoCache = NetworkState.isDownloadAllowed();
				String uri;
				AudioItem currentItem;
				AudioItem item;
				CacheItem cacheItem;
				CacheItem.State cacheState;
				boolean fileExists;
				boolean sameURI;
				int count;
				if (host.audioService != null) {
					// When the service holds another playlist, currentItem is the empty item, so
					// no row matches and every PLAYING or STREAMING record below is set to
					// STOPPED.
					boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = host.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					count = host.playlist.size();
					// isCancelled is checked on every iteration, so a cancel from onStop ends the
					// pass at the next item.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = host.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							sameURI = item.isSameAs(currentItem);
							if (host.audioCacheService.isCached(uri)) {
								cacheItem = host.audioCacheService.getCacheItem(uri);
								// A saved record keeps its flag only if it has a non-empty path
								// whose resolved file exists; otherwise the flag is cleared.
								if (cacheItem.saved) {
									fileExists = networkAvailable && host.audioCacheService != null &&
											cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(host.audioCacheService.getFilePath(cacheItem.path)).exists();
									if (!fileExists) {
										host.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									fileExists = networkAvailable && host.audioCacheService != null &&
											cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(host.audioCacheService.getFilePath(cacheItem.path)).exists();
									if (fileExists) {
										host.audioCacheService.setItemSaved(uri, true);
									} else {
										host.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued items start downloading only when auto-download is
								// allowed and the item is downloadable and not a live stream.
								if (autoCache && cacheState == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.State.PLAYING ||
										cacheState == CacheItem.State.STREAMING){
									// If it's not this playlist, or not the active item,
									// set status to STOPPED.
									if (!samePlaylist || !sameURI) {
										host.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
										changed = true;
									}
								}
							}
							// The active item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves the
							// record unchanged.
							if (samePlaylist && sameURI) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
									} else {
										host.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the on-disk checks run, and playing
					// states are not touched.
					count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = host.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (host.audioCacheService.isCached(uri)) {
								cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									fileExists = networkAvailable && host.audioCacheService != null &&
											cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(host.audioCacheService.getFilePath(cacheItem.path)).exists();
									if (!fileExists) {
										host.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									fileExists = networkAvailable && host.audioCacheService != null &&
											cacheItem.path != null && cacheItem.path.length() > 0 &&
											new File(host.audioCacheService.getFilePath(cacheItem.path)).exists();
									if (fileExists) {
										host.audioCacheService.setItemSaved(uri, true);
									} else {
										host.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the main thread; a cancelled or unchanged pass leaves the list as it is.
			if (!isCancelled() && changed) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Receives the AudioService once bindService succeeds, then reconciles which playlist the
	 * service holds and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes from the binder's reference, which can yield null, so the later
			// steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			// A paused player on this playlist should show a steady time, so the blinking started
			// elsewhere is stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (progressHandler != null) {
					progressHandler.stop();
				}
			}
			// If the service already has this playlist with items, use the service's copy.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's playlist. A service already holding the
				// same playlist keeps its own copy, which becomes the activity's, so the current
				// index and state match what is playing. A service holding a different non-empty
				// playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track index wins over plain auto-play; both flags are cleared so
				// either one happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					// Auto-play never interrupts playback, as in refreshList.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						// Example: service paused on another playlist, so track 0 of this one
						// starts; service paused on this playlist, so it stays paused.
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Makes "audio_cache.dat" the current cache file and merges this screen's own cache
			// file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio181780_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheInfo = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager service's replies: a loaded or expanded playlist replaces the current
	 * one and is handed to the audio service, a missing saved playlist triggers an expand, and an
	 * expand error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old one, in which case the new playlist is handed over below.
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist newPlaylist;
				// A loaded playlist always starts with repeat off and the shuffle mode from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Radio181780_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the new playlist's current index already points
					// at the item the service is playing.
					syncWithServicePlaylist(playlist);

					refreshList();
					// The loaded playlist is written back through the manager as well.
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (progressHandler != null) {
							progressHandler.stop();
						}
					}
				}
			} else if ("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays through
				// an expand request.
				expandPlaylist();

			} else if ("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist newPlaylist;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Radio181780_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshList();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden whether or not the manager returned a playlist.
				hideRefreshAction();

			} else if ("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.AlteZo.Radio181780.PlaylistManager.broadcast.ERROR".equals(action)) {
				String earlierStatus = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (earlierStatus != null) {
					// The status name is parsed with valueOf, which throws for a name that is not
					// a PlaylistStatus constant; only ERROR_EXPANDING hides the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(earlierStatus);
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's state, position, text and error broadcasts to the controls, but only
	 * while the service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped entirely, so the controls keep showing
			// this playlist's last state.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
				// A missing or unknown state extra makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, resets the seek bar and time to 0:00, and
					// starts progressHandler, which blinks the time view.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (progressHandler != null && currentTimeView != null) {
							progressHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// The seek bar reference is cleared in onStop, so it is looked up again
						// here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (progressHandler != null && currentTimeView != null) {
							progressHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text, so a
						// stop leaves either the no_track text or an empty title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						if (progressHandler != null && currentTimeView != null) {
							progressHandler.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused stops the blinking, so the time stays visible at its last value.
					case Paused:
						updatePlayButtons(false);
						if (progressHandler != null) {
							progressHandler.stop();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, since the adapter shows per-row player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes to the seek bar as is and is formatted by TimeFormatter
					// for the time text.
					int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title already
				// shows something other than no_track, the new text is replaced with an empty
				// title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
				// An error broadcast without a message leaves the title unchanged.
				String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the audio service, first moving its current index onto the item the
	 * service is playing. If the service holds a different playlist that is not the same as
	 * newPlaylist, it returns without handing anything over. A service with no playlist simply
	 * receives the new one.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.init();
				if (!audioPlaylist.isEqualTo((Object) playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service reports index 5, but after a reload row 5 holds another
					// item; the playing item is then looked up in newPlaylist by item and then by
					// URI, is found at 7, and 7 becomes newPlaylist's current index.
					int index = audioPlaylist.getCurrentIndex();

					// The saved index does not always point to the same item.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// If neither lookup finds the item, the index stays -1 and newPlaylist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so saveListState and the adapter see it on the new
				// playlist object.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds share text, for example title "Song", artist "A", year "1999" gives "Song (A, 1999)",
	 * followed by a space and the URI when the item is shareable. With no title only the URI is
	 * used. A non-empty result is wrapped in the listening_to string; a null item, or one with
	 * neither title nor URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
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
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Only remote items get their URI appended to the title; a local item with a title
				// shares the title text alone.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Second permission step of setting a sound: asks for external-storage write access, shows a
	 * rationale dialog first when Android says one is due, and sets the sound at once if access is
	 * already granted. The permission request code is the menu type (1 to 3), which
	 * onRequestPermissionsResult maps back.
	 */
	private void requestRingtonePermission(int ringtoneType, int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio181780.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingRingtoneIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio181780.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Menu types map to the values that setRingtoneFromItem and getRingtoneTypeName take:
			// 1 to 1, 2 to 2, and 3 to 4, which getRingtoneTypeName names alarm_sound.
			switch (ringtoneType) {
			case 1:
				setRingtoneFromItem(itemId, 1);
				break;
			case 2:
				setRingtoneFromItem(itemId, 2);
				break;
			case 3:
				setRingtoneFromItem(itemId, 4);
				break;
			default:
				break;
			}
			// The request is finished, so the pending values are cleared to keep onActivityResult
			// from repeating it.
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Exactly one of play or pause is shown. Pause appears only when playing is true and the
	 * service holds this playlist, and the buttons are looked up on first use if not cached.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean playingThis = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * First permission step on API 23 and above: asks the user to grant write-settings access on
	 * the system screen for this package. Request code 50 brings the result back to
	 * onActivityResult, which resumes with the stored pending values.
	 */
	private void requestWriteSettingsPermission(
			final int ringtoneType, final int itemId) {
		pendingRingtoneType = ringtoneType;
		pendingRingtoneIndex = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.AlteZo"));
							startActivityForResult(settingsIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingRingtoneIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				});
	}

	/**
	 * Checks storage, playlist, row, stream type and telephony in that order, and shows a specific
	 * toast for the first one that fails. When all pass, it starts SetRingtoneService with the
	 * item, the playlist folder and the mapped type. ringtoneType must be 1, 2 or 4, because
	 * getRingtoneTypeName throws for any other value.
	 */
	private void setRingtoneFromItem(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != 1) {
						Intent ringtoneIntent = new Intent(Radio181780.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					// Error getting item.
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Error getting playlist.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is kept even when the view is missing, because it is saved with instance state
	 * and compared with no_track by the receiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist to trackNumber and asks the service to play it. Nothing plays if the
	 * adapter does not exist yet, if it has no item at that row, or if the service is not bound.
	 */
	private void playTrack(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		// The item comes from the adapter rather than the playlist, so a row that the adapter
		// cannot supply is not played.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackNumber);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackNumber);
				startService(intent);
				// updateNowPlaying rewrites the title only when trackTitleView is null, so
				// clearing it here makes the next update show the new track's text.
				trackTitleView = null; // Force status to match.
				// If the service object exists but is not yet bound, binding with the play intent
				// delivers the update through onServiceConnected instead.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it to
	 * Radio181780_playlist.json afterwards. The empty playlist built here is registered with the
	 * manager before the request starts; the result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.AlteZo.Radio181780.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio181780_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Radio181780/radio_playlist_30";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();

		Radio181780_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181780_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181780_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181780_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181780_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181780_playlist.json");
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter the first time and swapping its playlist
	 * afterwards, restores the saved scroll position, and then consumes any pending auto-play.
	 * Example: autoPlayTrack is 2 and the service is paused on another playlist, so track 2 plays;
	 * if the service is already playing, nothing starts but both flags are still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio181780));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Asks the manager service to read Radio181780_playlist.json with maxAge in milliseconds; the
	 * reply is one of the broadcasts handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.AlteZo.Radio181780.PlaylistManager.action.LOAD", null,
				this, Radio181780_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181780_playlist.json");
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE in the preference file named "com.AlteZo.AudioActivity".
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference wins; otherwise the current playlist's mode, then the service's mode,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode;
		String modeName = getPrefs().getString("PLAYLIST_MODE", null);
		playlistMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (playlistMode == null) {
			// If mode has not been set, find a current playlist.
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

	/**
	 * Scrolls to the row index that saveListState wrote to this activity's own preferences,
	 * defaulting to 0.
	 */
	private void restoreListPosition() {
		int firstVisible = 0;
		SharedPreferences prefs;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * Records the first fully visible row, plus the playlist's player state name and current
	 * index. -1, meaning no row is fully visible, is stored as 0. commit writes synchronously, so
	 * the value is on disk before onPause returns.
	 */
	private void saveListState() {
		int firstVisible = -1;
		SharedPreferences.Editor editor;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Compares playlists only, so it is true even while the service is paused or stopped on this
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the mapped values 1, 2 and 4; the menu's type 3 must be mapped to 4 first, or this
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeRes;
		switch (ringtoneType) {
		case 1:
			typeRes = R.string.ringtone;
			break;
		case 2:
			typeRes = R.string.notification_sound;
			break;
		case 4:
			typeRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeRes);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows progress; if the menu is not built yet, the
	 * request is stored in progressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Refreshes the time, the buttons and, when its view was cleared, the title, but only while
	 * the service holds this playlist. An inactive service shows 0:00.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// A single delayed post; progressRunnable then reposts itself every second
					// while the service keeps playing.
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.AlteZo.Radio181780.PlaylistManager.action.SAVE", null,
				this, Radio181780_PlaylistManager.class);
		saveIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181780_playlist.json");
		Radio181780_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Its runnable toggles the time view's visibility on each run, so the time blinks while the
	 * receiver has it started.
	 */
	private BlinkTimer progressHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility;
				if (progressToggle) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				progressToggle = !progressToggle;
			}
		}
	});

	/**
	 * Each run copies the service position to the seek bar and time text, and reposts after 1000
	 * ms while the service is playing. When playback stops, the chain ends. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int row) {
		// Negative rows carry no list position and are ignored.
		if (row < 0) {
			return;
		}
		playTrack(row);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * One listener handles both buttons, so callers switch on which; dismissal by back or outside
	 * touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onDialogResult,
								   DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onDialogResult)
				.setNegativeButton(android.R.string.cancel, onDialogResult)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The group id selects the action and the item id carries the row, which onContextItemSelected
	 * reads back. The track-info entry appears only for a real item, and the ringtone entry only
	 * on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int row) {
		if (playlist != null && playlist.isValidIndex(row)) {
			AudioItem item = playlist.getItem(row);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, row, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(1, row, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, row, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Return from the write-settings screen. If access is now granted, the stored request
		// continues to the storage step; example: alarm (type 3) on row 4 resumes as
		// requestRingtonePermission(3, 4). If access was refused, the request is dropped.
		case 50: {
			boolean granted = canWriteSettings();
			if (granted) {
				if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingRingtoneIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		}
		break;
		default:
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent serviceIntent;
		if (view != null) {
			int id = view.getId();
			// Play sends the playlist's current index, or 0 without a playlist, after handing this
			// playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.AlteZo.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, it moves to the previous track; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
				// Any mode other than SEQUENTIAL counts as shuffled, so the next tap sets
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; a missing playlist or
					// mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the list row set in onCreateItemContextMenu; -1 marks an entry without a
		// row, which goes to the superclass.
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		boolean logEvent = false;
		switch (menuItem.getGroupId()) {
			case 1:
				// Write-settings access is sought first, and the storage permission second, from
				// requestRingtonePermission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				Intent shareIntent;
				if (shareAllowed) {
					shareIntent = null;
					int id;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							String text = buildNowPlayingText(shareItem);
							// If the item yields no text, the share falls back to listening_to
							// with the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeResolver.getAppName(this, lastRecyclerIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							id = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, id, Toast.LENGTH_LONG).show();
						}
					} else {
						id = R.string.error_no_playlist;
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						pendingItem = item;
						// The lookup itself starts in onPrepareDialog for dialog 3, which reads
						// pendingItem.
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads the item and lets the cache service start playback afterwards,
			// through a PendingIntent for AudioService. That intent carries the row, the playlist
			// id, the manager's action prefix, the title, and a second PendingIntent that reloads
			// the playlist file.
			case 11:
				// Download the item, then play it.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// PendingIntents whose intents differ only in extras are treated as equal,
						// so each one gets a fresh request code from IdGenerator to keep the
						// stored extras distinct.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
								Radio181780_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.AlteZo.extra.TITLE", title);
						}
						Intent loadIntent = Radio181780_PlaylistManager.createLoadIntent(this,
								"Radio181780_playlist.json");
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service downloads directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without auto-play, under the same downloadable and
			// not-live-stream check as group 11.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			// Group 13 can cancel a download only through a bound cache service.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				logEvent = true;
				break;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current one; a tap on another row does nothing.
			case 16:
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
			// Rewinding the current row rewinds the player and resets its stored progress to 0;
			// any other row only has its stored progress reset, which needs the cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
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
			// Group 19 deletes the cached file, through the bound cache service or by starting it
			// with a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCacheFile(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Only actions that start playback (groups 11, 14 and 15) take the analytics step.
		if (logEvent) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio181780_activity_title);

		// The controls layout is swapped into the stub; an inflated id of -1 keeps whatever id the
		// inflated layout declares.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// recyclerView is dereferenced here and in other methods without a null check, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (lastRecyclerIndex == -1) {
			lastRecyclerIndex = ThemeResolver.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// A restored pendingItem means a lookup was cut off by recreation, which, like a visible
		// dialog, forces an immediate playlist load below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean autoPlay = false;
		Intent intent = getIntent();
		if (intent != null) {
			// "AutoPlayTrack" asks for one track; "fromNotification" turns off plain auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !autoPlay;

		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built from resources at once. When the manager is already busy, only
		// the flags are restored and the spinner is shown if it is expanding.
		if (!Radio181780_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio181780_track_types, R.array.Radio181780_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is 24 hours, the oldest saved playlist accepted for a
				// normal start.
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					// If showing or getting track info, force a load immediately.
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {

				// Not expandable: build the playlist from resources right away.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Radio181780/radio_playlist_30";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
						R.array.Radio181780_track_files,
						R.array.Radio181780_track_titles,
						R.array.Radio181780_track_descriptions,
						R.array.Radio181780_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio181780_track_types, R.array.Radio181780_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio181780_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so the icon colour comes from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Sets iconColor from the swatch text colour, or from the toolbar theme when it is -1. If
	 * neither is available, iconColor keeps its current value. It then derives the secondary
	 * colour from the theme and tints the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int themeRefID = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeRefID != 0) {
				// Override icon color.
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRefID));
				iconColor = swatchTextColor;
			}
		} else {
			iconColor = swatchTextColor;
		}
		iconColorSecondary = iconColor;
		int themeRefID = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeRefID != 0) {
			iconColorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRefID), iconColor);
		}

		// Music controls
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		switch (id) {
			// The track-info view is kept in trackInfoView so onPrepareDialog can fill it each
			// time the dialog is shown; OK and cancel both clear showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int selectedItem) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				// Cancelling cancels the lookup and removes dialog 3, so the next showDialog(3)
				// builds a fresh dialog and runs onPrepareDialog again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With showShareAction the share item is always shown in the toolbar; otherwise it is
		// removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem =  menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// The lookup is cancelled and the service reference is dropped, so late callbacks and
		// receivers find no service to act on.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The time view's timer also runs while playing or stopped; it is released here.
		if (progressHandler != null) {
			progressHandler.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		Intent shareIntent;
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				// The shuffle items leave handled false, so the superclass also sees them.
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			// The scroll position is saved before the expand so refreshList can restore it when
			// the new playlist arrives.
			case R.id.refresh:
				handled = true;
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String text = "";
				// With an active service, the text is the service's now-playing text wrapped in
				// listening_to, unless it is empty or equal to no_track, followed by the URI of a
				// remote current item. Example: "Song" and a remote item give listening_to("Song")
				// plus a space and its URI.
				if (audioService != null && audioService.isActive()) {
					text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, text);
					} else {
						text = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeResolver.getAppName(this, lastRecyclerIndex));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		// retainingInstance is cleared on each pause and set again in
		// onRetainCustomNonConfigurationInstance during configuration-change teardown.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headerView;
		View lineView;
		switch (id) {
			case 2: {
				// Dialog 2 is filled only while showingTrackInfo is set. Each optional section
				// (artist, album, year, stream status, description) shows its heading, divider and
				// text only when its value is non-empty, and is otherwise hidden.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so the scroll runs after the new text has been laid out;
							// scrolling earlier could be clamped to the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the lookup for pendingItem. A live stream uses StreamInfoTask, unless its URI
			// equals lastBadHtml, in which case the dialog shows at once with an empty status. An
			// asset uses AssetInfoTask on a file descriptor, and any other item uses
			// HttpTrackInfoTask. Every path ends in a showTrackInfo call that replaces this dialog
			// with dialog 2.
			case 3: {
				final AudioItem tempItem = pendingItem;
				if (tempItem != null) {
					if (tempItem.type.isLiveStream()) {

						if (isNewBadHtml(tempItem.uri)) {

							pendingItem = tempItem;
							StreamInfoTask.LoadCallback callbacks = new StreamInfoTask.LoadCallback() {
								@Override
								public void onLoaded(final ShoutcastStatus shoutcastStatus) {
									showTrackInfo(tempItem, shoutcastStatus);
								}

								@Override
								public void onError(String html, int code) {
									// Only codes -3 and -1 keep the url in lastBadHtml; other codes
									// are ignored. onLoaded follows with the empty status and shows
									// the dialog.
									if (code == -3 || code == -1) {
										lastBadHtml = html;
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(callbacks);
							pendingInfoTask = task;
							task.execute(tempItem.uri);
						} else {

							// Skip trying to get stream info, and just show item info without it.
							showTrackInfo(tempItem, ShoutcastStatus.empty());
						}
					} else {

						pendingItem = tempItem;
						TrackInfoListener callbacks = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo id3Status) {
								// Clears the pending state before showing, so a later save does
								// not restart this lookup.
								pendingInfoTask = null;
								pendingItem = null;
								showTrackInfo(tempItem, id3Status);
							}
						};

						// Local asset.
						if (tempItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callbacks);
							pendingInfoTask = task;
							AssetFileDescriptor afd;
							try {
								String filePath = tempItem.uri;
								String uriFolder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3"; an empty or missing folder uses the uri as is.
								if (uriFolder != null && !"".equals(uriFolder)) {
									filePath = uriFolder + "/" + filePath;
								}
								afd = getAssets().openFd(filePath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingInfoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(tempItem, (TrackInfo) null);
										}
									});
								}
							}
						} else {
							// Remote asset.
							HttpTrackInfoTask task = new HttpTrackInfoTask(callbacks);
							pendingInfoTask = task;
							task.execute(tempItem.uri);
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the removal is posted and runs
					// after this prepare step returns.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes are the menu types set in requestRingtonePermission, and 3 is mapped to 4
		// as in its granted branch. Whatever the result, including a denial, the pending values
		// are cleared afterwards.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneIndex, 1);
			}
		}
		break;
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneIndex, 2);
			}
		}
		break;
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingRingtoneIndex, 4);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is refreshed on return: an EXPANDED status expands again,
		// and a SAVED status reloads the file if it is under 24 hours old.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Radio181780_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the values that onCreate reads back under the same keys. The dialog's scroll offset is
	 * taken from the live view only while it is showing; otherwise no offset is written and
	 * onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		View scrollView;
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}


	/**
	 * Reads the player type preference, binds the audio service once, registers the three local
	 * receivers if they are not registered yet, and refreshes the now-playing display. Every step
	 * is undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent;
		playlistMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action with player type 3 is the intent bound here; onServiceConnected
			// then completes the setup.
			intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.AlteZo.Radio181780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.AlteZo.Radio181780.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds,
	 * unregisters the receivers, and drops the cached title and seek bar views so they are looked
	 * up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio181780_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested means bindService was called, so unbinding also covers a connection that
		// has not arrived yet; both flags are cleared so onStart can bind again.
		if (serviceBound || bindRequested) {

			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Builds dialog 2's text for a stream: the station title, plus the current song separated by
	 * two line separators, and a block with online status, listener counts and bitrate. An empty
	 * or null status shows the title alone. Example: title "Radio X" and song "Tune" give "Radio
	 * X", a blank line, then "Tune". The work is posted through mainHandler because the callback
	 * may arrive off the main thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus) {

		pendingInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty status is detected by identity with ShoutcastStatus.empty(), so
					// only that shared instance counts as empty.
					if (shoutcastStatus == null || shoutcastStatus == ShoutcastStatus.empty()) {

						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {

						String infoText = System.getProperty("line.separator");
						trackInfoTitle = shoutcastStatus.getSongTitle().length() > 0
								? audioItem.title + infoText + infoText + shoutcastStatus.getSongTitle()
								: audioItem.title;
						// A non-zero streamStatus shows the online text, and zero shows offline.
						String statusDesc = getString(shoutcastStatus.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						infoText = statusDesc + infoText
								+ getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + infoText
								+ getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) + infoText
								+ getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) + infoText
								+ getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
						trackInfoShoutcast = infoText;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewBadHtml(String incomingHtml) {
		return (incomingHtml != null && !incomingHtml.equals(lastBadHtml));
	}

	/**
	 * Fills dialog 2 from ID3 data: the tag title is used if non-empty, otherwise the item title,
	 * and missing artist, album or year become empty strings. A null TrackInfo shows the item's
	 * own title and description only.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo id3Status) {
		pendingInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (id3Status == null) {
						trackInfoTitle = audioItem.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
					} else {
						trackInfoTitle = (id3Status.title != null && id3Status.title.length() > 0) ? id3Status.title : audioItem.title;
						trackInfoArtist = id3Status.artist != null ? id3Status.artist : "";
						trackInfoAlbum = id3Status.album != null ? id3Status.album : "";
						trackInfoYear = id3Status.year != null ? id3Status.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
					}
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private static String getAnalyticsEvent() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {return "Radio";}

	@Override
	protected String getActivityTitleForAnalytics() {return getString(R.string.Radio181780_activity_title);}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchDarkColor, int swatchTextColor) {
		// A dark colour of -1 means no swatch, so the controls keep their background; the icons
		// are retinted either way.
		if (swatchDarkColor != -1) {
			accentColor = swatchDarkColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(accentColor);
			}
		}
		applyToolbarColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int accentColor;

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isReachable(this, "material");
	}

	/**
	 * Sets the shuffle mode on the local playlist, on the service's playlist, and in
	 * PLAYLIST_MODE, which getPlaylistMode reads first on later starts; the toast appears only for
	 * a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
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
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Sets the repeat mode on the service, on the local playlist and in REPEAT_MODE; a null or
	 * empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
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
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * another toast.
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

}
