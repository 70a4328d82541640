/*
 * Shows one radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it intents, while an optional AudioCacheService tracks downloaded files. The playlist is
 * built from string-array resources, either directly in onCreate or through
 * Radio181769_PlaylistManager. That manager loads, expands and saves a JSON copy, and its local
 * broadcasts hand the result back. AudioService reports state, position and now-playing text by
 * local broadcast, and AudioServiceReceiver turns these into button, title, time-text and blinking
 * updates. The playlist and audioService fields are shared by nearly every handler: the activity
 * gives the service its playlist when the service holds none or holds the same one. onStart binds
 * and registers receivers, onStop saves, unbinds and unregisters, and autoplay runs in whichever
 * of the service connection or updateList first sees both a playlist and a service.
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
 * Serves as its own row-click and row-context-menu listener, and passes itself to AudioListAdapter
 * for both roles. onContextItemSelected reads a selected row back through the menu item, with the
 * group id as the action and the item id as the row position.
 */
public class Radio181769 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	/**
	 * Static, so it is shared by every instance of this screen. Here it is only used by
	 * isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	/**
	 * Static switch that onCreate combines with a fresh launch, not started from a notification,
	 * to set pendingAutoPlay.
	 */
	private static boolean autoPlayEnabled = true;

	/**
	 * Row position waiting on a permission outcome, paired with pendingPermissionRequest. -1 means
	 * no request is pending, and every decline, cancel or completion path resets both fields to
	 * -1.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * These flags gate both the context menu entries and their handlers. The ringtone entry also
	 * needs hasTelephony(). shareActionEnabled only decides whether the toolbar share item is
	 * kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;

	/**
	 * Replaced by applyToolbarColor with either the given accent or the toolbar theme's text
	 * color, and then used to tint the player controls.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
	 * expandable and is saved with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Set when refresh progress was requested before the options menu existed. onCreateOptionsMenu
	 * starts the progress when it finds this set.
	 */
	private boolean startProgressWhenReady;

	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * True when the resource track list has to be expanded by the playlist manager. It turns on
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;

	private AudioCacheBinding cacheRequest;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast statusToast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Track info dialog state. onSaveInstanceState stores all of these fields, so onPrepareDialog
	 * can fill in the dialog again after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream status lookup last failed with code -1 or -3. Later info requests for the
	 * same URL skip the lookup and show the dialog without server details.
	 */
	volatile String lastBadUrl;

	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and -1 means none.
	 * pendingAutoPlay asks for track 0 instead. Both wait until a playlist and a bound service
	 * exist, and are then cleared so playback starts at most once.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	private boolean retainingForConfigChange;

	private int displayRotation = -1;

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. bindPending covers
	 * the gap while a bind is in flight.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;

	/**
	 * Runs when AudioService binds. It refreshes the now-playing UI, reconciles the activity's
	 * playlist with the service's, and then handles any deferred autoplay.
	 */
	final private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			isTimeTextEnabled();
			updateNowPlayingUi();
			// A service already paused on this playlist makes the time text blink at once, the
			// same as a Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				final AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}

			// Three outcomes follow. If the service holds no playlist, or an empty one, it gets
			// ours. If it holds the same playlist, the activity adopts the service's instance so
			// the list shows the service's current index and state. If it holds a different
			// playlist, that one is left playing untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();

					// The adapter must point at the adopted instance too, or the rows would keep
					// reading the activity's old copy.
					final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isCacheEnabled();
				// An explicit track from the launching intent wins over the plain autoplay of
				// track 0. Both are cleared here so updateList does not start playback a second
				// time. As in updateList, they play only if the service is stopped, or paused on
				// another playlist.
				final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist);
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					if (mayPlay) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private CacheSyncTask refreshTask;

	/**
	 * Reconciles each cache record in the playlist with the files on disk and, when AudioService
	 * is bound, with its play state. It runs in the background and checks isCancelled on every
	 * item so onStop can stop it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Set whenever a record changes, so onPostExecute redraws the list only when something
			// actually moved.
			boolean updated = false;
			if (playlist != null && audioCacheService != null) {
				final boolean hasNetwork = NetworkState.isCacheAllowed();
				final boolean allowsDownload = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When another playlist is playing, nowPlaying is a placeholder, so no row
					// here is treated as the current track.
					final AudioItem nowPlaying = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						final boolean isNowPlaying = item.isSameAs(nowPlaying);

						if (audioCacheService.isCached(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

							// A saved item stays saved only while network caching is allowed and
							// its file still exists. For example, a deleted file turns saved off.
							if (cacheItem.saved) {
								if (!(hasNetwork && isCacheFilePresent(cacheItem.path))) {
									audioCacheService.setItemSaved(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								if (hasNetwork && isCacheFilePresent(cacheItem.path)) {
									audioCacheService.setItemSaved(uri, true);
								}
								else {
									audioCacheService.setItemState(uri, CacheItem.State.NONE);
								}
								updated = true;
							}

							final CacheItem.State state = cacheItem.state;
							// A queued item starts downloading only when downloads are allowed and
							// it is a downloadable non-live track. Otherwise it stays queued.
							if (allowsDownload && state == CacheItem.State.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
									&& (!playingThisPlaylist || !isNowPlaying)) {
								audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
								updated = true;
							}
						}

						// The current track takes its mark from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped track keeps whatever mark
						// the earlier steps left.
						if (playingThisPlaylist && isNowPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
								}
								else {
									audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
								}
								updated = true;
							}
							else if (audioService.isPaused()) {
								audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
								updated = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the saved and downloaded reconciliation runs,
					// and play-state marks are left as they are.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (audioCacheService.isCached(uri)) {
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

							if (cacheItem.saved) {
								if (hasNetwork && isCacheFilePresent(cacheItem.path)) {
									continue;
								}
								audioCacheService.setItemSaved(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.State.DOWNLOADED) {
									continue;
								}
								if (hasNetwork && isCacheFilePresent(cacheItem.path)) {
									audioCacheService.setItemSaved(uri, true);
								}
								else {
									audioCacheService.setItemState(uri, CacheItem.State.NONE);
								}
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task changes nothing on screen even if records were updated before the
			// cancel.
			if (!isCancelled() && updated && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null or empty path or while the cache service is not bound. The stored path is
	 * resolved through getFilePath before the existence check.
	 */
	private boolean isCacheFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Pending ringtone action: 1 ringtone, 2 notification sound, 3 alarm, matching the context
	 * menu group ids. The same value is the storage permission request code, and -1 means none.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted here can show and remove
	 * dialogs.
	 */
	final private Handler mainHandler = new Handler();

	/**
	 * Remembers the type and row, then takes one of three paths: show a rationale dialog, request
	 * the storage permission directly with the type as request code, or, if it is already granted,
	 * set the sound at once.
	 */
	private void requestRingtonePermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button issues the real request. Cancel, back or any other
			// button drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type doubles as the request code, so
								// onRequestPermissionsResult can route the grant back to the right
								// ringtone type.
								ActivityCompat.requestPermissions(
										Radio181769.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// Permission already granted: type 2 with row 5, for example, calls
			// setRingtoneFromItem(5, TYPE_NOTIFICATION) straight away, then clears the pending
			// pair.
			switch (pendingPermissionRequest) {
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 resume the stored row with the matching RingtoneManager type. An empty
	 * grant array, as for an interrupted request, does nothing. The pending pair is cleared
	 * whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen that grants the write settings permission.
		if (requestCode == 50) {
			// If write-settings access was granted, the flow goes on to the storage permission
			// step for the remembered type and row. If it was denied, both are discarded.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object, and stores the mode name under PLAYLIST_MODE. The menu passes a null message,
	 * so it switches silently, while the shuffle indicator passes a toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist and stores it under REPEAT_MODE.
	 * PlaylistManagerReceiver applies getRepeatMode to each loaded or expanded playlist, and that
	 * always returns OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * False for a null URL or the URL that last failed. With lastBadUrl "u",
	 * isDifferentFromLastBad("u") is false, and the info dialog opens with an empty status and no
	 * lookup.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && ! url.equals(lastBadUrl);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument. Back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * The expanded refresh action view serves as the progress indicator. Before the menu exists
	 * there is nothing to expand, so the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean waitingForMenu;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			waitingForMenu = false;
		}
		else {
			waitingForMenu = true;
		}

		startProgressWhenReady = waitingForMenu;
	}

	/**
	 * Clearing the flag keeps a later onCreateOptionsMenu from restarting progress that has
	 * already finished.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private MenuItem refreshMenuItem;

	/**
	 * Takes the mode from the activity's playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Fixed feature switches: no seek bar, time and now-playing text shown, caching off. With
	 * caching off, the service connection always sets autoplay to false.
	 */
	private static boolean isSeekBarEnabled() {
		return false;
	}

	private static boolean isTimeTextEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private TextView currentTimeView;
	/**
	 * Shows the service position, with -1 meaning no position yet and shown as "0:00". It reposts
	 * itself after 1000 ms only while the service is playing, so the loop ends on its own when
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setTimeText(formatTime(currentPosition));
					}
					else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000);
					}
				}
				else {
					isTimeTextEnabled();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(formatTime(currentPosition));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each BlinkTimer tick flips the time text between visible and invisible. stopBlinking forces
	 * it visible so the text never stays hidden after a pause ends.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * onStop drops the cached seek bar, so it is looked up again here before being reset to 0.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * On connection, selects the shared cache index file and merges this screen's own cache file
	 * into it.
	 */
	final private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio181769_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheRequest = null;
			isCacheEnabled();
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * The playlist object goes to the manager through the static setLastPlaylist, not through the
	 * intent. The manager writes it to the JSON file, and its PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.AlteZo.Radio181769.PlaylistManager.action.SAVE", null,
				Radio181769.this, Radio181769_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181769_playlist.json");
		Radio181769_PlaylistManager.setLastPlaylist(playlist);

		startService(intent);
	}

	/**
	 * A saved copy older than maxAgeMillis is not used. The manager answers PLAYLIST_LOADED, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate and onRestart pass 24 * 3600 *
	 * 1000 = 86,400,000 ms, one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("com.AlteZo.Radio181769.PlaylistManager.action.LOAD",
				null, this, Radio181769_PlaylistManager.class);

		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181769_playlist.json");
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Stores a template holding the key, modes and owner as the last playlist. The manager then
	 * expands the four resource arrays into it, saves the result and broadcasts PLAYLIST_EXPANDED.
	 * Refresh progress runs until that broadcast or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.AlteZo.Radio181769.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio181769_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio181769/radio_playlist_45";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio181769_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181769_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181769_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181769_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181769_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181769_playlist.json");
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Installs newPlaylist in the service and keeps the service's place. If the service holds a
	 * different playlist that is not the same one as newPlaylist, nothing changes. Otherwise the
	 * current index is carried over, and if the service's stored index no longer points at its
	 * current item, that item is looked up by identity and then by URI. For example, a track at
	 * index 4 that is now at 6 makes 6 current. The service's player state is copied over in every
	 * case.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.init();
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int savedIndex = currentPlaylist.getCurrentIndex();
					if (savedIndex == -1
							|| !AudioItem.areSame(currentPlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							savedIndex = newPlaylist.indexOf(currentItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							savedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the manager's results to the activity. shouldSynchronize is worked out before the
	 * playlist field is replaced, because afterwards the comparison would be made against the new
	 * object.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldSynchronize;
				if (audioService != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					shouldSynchronize = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
				}
				else {
					shouldSynchronize = false;
				}

				final Playlist.RepeatMode mode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio181769_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					// The modes read before the swap are reapplied: repeat always OFF, shuffle
					// from the previous playlist or the service.
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					// A freshly loaded playlist is written back at once through the manager.
					savePlaylist();

					// shouldSynchronize is only true when audioService was non-null, so this
					// dereference follows from it.
					if (shouldSynchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarEnabled();
					isTimeTextEnabled();
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						final AudioService.PlayerState state = audioService.getState();
						if (state == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}
					isCacheEnabled();
				}
			}
			else if ("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved copy, the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldSynchronize;
				if (audioService != null) {
					final Playlist currentPlaylist = audioService.getPlaylist();
					shouldSynchronize = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
				}
				else {
					shouldSynchronize = false;
				}

				final Playlist.RepeatMode mode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist expandedPlaylist = Radio181769_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					if (shouldSynchronize) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

				// Progress is hidden even when the manager supplies no expanded playlist.
				hideRefreshProgress();
			}
			else if ("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			}
			else if ("com.AlteZo.Radio181769.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, which throws on an unknown name. Only
				// ERROR_EXPANDING acts, by ending the refresh progress.
				final String playlistStatus = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Turns AudioService broadcasts into UI updates. The early return means nothing changes while
	 * the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore these broadcasts unless this playlist is the one being played.
			if (!isPlayingThisPlaylist()) return;

			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

				// A missing or unknown state name makes valueOf throw.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button and the service's title, stops blinking and
					// resets the time to "0:00" before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopped resets progress and clears the title, unless the title is the
					// no-track placeholder, which stays.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						isSeekBarEnabled();
						isTimeTextEnabled();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek moves the seek bar when there is one, and always updates the time text.
				// The position defaults to 0 when the extra is missing.
				if (progressBar != null) {
					final int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setTimeText(formatTime(seekPosition));
				}
				else {
					isTimeTextEnabled();
					final int seekPosition = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					setTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. While stopped, any other text is
				// blanked unless the title already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTitleText(nowPlaying);
			}
			else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Registered for both ringtone outcomes, but neither one changes anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * One Toast is kept and reused, so a quick second message replaces the first instead of
	 * queuing behind it.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not NONE. A device without
	 * phone hardware loses the ringtone menu entry and gets a toast if it asks anyway.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to display labels. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		final int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Identity is decided by Playlist.isSameAs, not by reference, so a reloaded copy of the same
	 * playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Pause is shown only when playback is running on this playlist, and play is shown otherwise.
	 * The buttons are looked up again if they were never found.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The text is also kept in statusText for the saved state and for the Stopped placeholder
	 * check.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private int backgroundColor;

	/**
	 * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". A remote item gets a
	 * space and its URI appended. An item without a title uses its URI, and with neither the
	 * formatted string holds an empty track, which the share handler checks for.
	 */
	private String buildListeningToText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				// Appends "(artist, album, year)" with only the parts that are set.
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
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				track = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				track = item.uri;
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * -1 means no color was supplied: the toolbar theme's text color is used if the theme
	 * attribute resolves, otherwise the previous accent stays. Play, pause, stop, title and time
	 * all take the accent.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			final int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		}
		else {
			accentColor = color;
		}

		secondaryColor = accentColor;
		{
			final int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
			}
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTextView = (TextView) findViewById(R.id.track_title);
		if (trackTextView != null) {
			trackTextView.setTextColor(accentColor);
		}
		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for the ringtone type. Each failure shows its own toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes from there. Cancel or back drops the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionRequest = type;
		pendingTrackIndex = index;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.AlteZo"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio181769_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Passed to ThemeResolver.getAppName for the share fallback text.
	 */
	int stationIndex = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar progressBar;
	private TextView trackTitleView;
	private String statusText;

	/**
	 * Only acts while the service plays this playlist. The title is refreshed only when the title
	 * view is not cached, which is why playTrack clears it. The progress loop starts after 1000 ms
	 * when playing.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on first use and otherwise rebinds the new playlist, then restores the
	 * scroll position. After that it settles autoplay: for example, AutoPlayTrack 3 with the
	 * service stopped plays row 3. Autoplay is skipped while the service is busy with this
	 * playlist.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_radio181769));
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The current index is set before the play intent, which also carries the index. A null item
	 * or a missing service means nothing starts. If the service is unbound, binding again with the
	 * play intent brings it up.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Negative positions, as for a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action code as the group id and the row position as the item id.
	 * onContextItemSelected dispatches on exactly that pair.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play sends the local current index, or 0 without a playlist, and first gives the service
	 * this playlist. Pause and stop are forwarded only when a service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// Previous and next go to the service while it plays this playlist. Otherwise they
			// only move the local selection and redraw the list, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and a null mode
			// counts as OFF.
			final Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	 * Clears the in-flight markers at once, then on the main thread swaps progress dialog 3 for
	 * info dialog 2. setTrackInfo fills in the fields that onPrepareDialog reads.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					setTrackInfo(item, status);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Artist, album and year are always blanked here, so those rows stay hidden in the dialog. The
	 * server block is built only for a real status, not ShoutcastStatus.empty(), and a non-zero
	 * serverStatus reads as online. The song title follows the item title after a blank line.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStatus status) {
		String shoutcast;

		if (status != null && status != ShoutcastStatus.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
			shoutcast =
					getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator + getString(R.string.metadata_current_listeners,
									status.currentListeners, status.uniqueListeners)
							+ lineSeparator + getString(R.string.metadata_peak_listeners, status.peakListeners)
							+ lineSeparator + getString(R.string.metadata_max_listeners, status.maxListeners)
							+ lineSeparator + getString(R.string.metadata_bitrate, status.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Mode settings live in this named preferences file, apart from the per-activity
	 * getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean bindPending = false;

	/**
	 * Wires the controls and list, restores dialog and menu state, reads the autoplay extras, then
	 * builds or requests the playlist. Receivers are only registered in onStart, so manager
	 * results from here are handled once onStart has run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio181769_activity_title);

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// Set specific layout id
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// Use default id.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Radio181769.this);
		recyclerView.setLayoutManager(layoutManager);

		// Restored dialog fields let onPrepareDialog refill the track info dialog after a
		// rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();

		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch that did not come from a notification asks for autoplay. A recreation
		// with saved state never does.
		pendingAutoPlay = savedInstanceState == null && ! fromNotification && Radio181769.autoPlayEnabled;

		// While the manager is already loading or expanding, no new request is sent. The pending
		// result arrives by broadcast, and only a fresh start works out the refresh flags again.
		if (! Radio181769_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio181769_track_types, R.array.Radio181769_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved copy of any age is accepted (0) while a track info dialog is being
				// restored. Otherwise copies older than one day are ignored.
				long minimumAge = (showingTrackInfo || gettingTrackInfoItem != null) ? 0 : 24 * 3600 * 1000;
				loadPlaylist(minimumAge);
			}
			else {
				// A playlist that needs no expansion is built synchronously from the resource
				// arrays and shown at once, without the manager.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio181769/radio_playlist_45";
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(Radio181769.this,
						R.array.Radio181769_track_files,
						R.array.Radio181769_track_titles,
						R.array.Radio181769_track_descriptions,
						R.array.Radio181769_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				updateList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio181769_track_types, R.array.Radio181769_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio181769_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Uses the theme color until onToolbarSwatchReady supplies a real accent.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when refresh is offered, and any progress that was asked
		// for earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle items leave handled false, so the superclass also sees them. Repeat items count
	 * as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
				handled = true;
				// The scroll position is saved first so updateList can restore it after the
				// expansion finishes.
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.share: {
				handled = true;

				// Share text comes first from the service's now-playing text, unless it is the
				// placeholder, plus a remote item's URI. If no service is active, the local
				// current item is used, and if that is empty too, the app name.
				String listeningTo = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, nowPlaying);
					}
					final AudioItem nowAudioItem = audioService.getCurrentItem();
					if (nowAudioItem != null && nowAudioItem.isRemote()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += nowAudioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningTo = buildListeningToText(playlist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ThemeResolver.getAppName(this, stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

				startActivity(intent);

				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs: 2 shows track info, and 3 is the progress dialog whose preparation starts
	 * the lookup. removeDialog(3) makes the next showDialog(3) build and prepare it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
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
			}
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, so no info dialog
				// appears afterwards.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Every section whose text is null or empty is hidden, together with its heading
				// and divider. A missing title shows the no-title string instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = "";
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						else {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out,
								// otherwise the restored offset would be lost.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				// The lookup starts whenever dialog 3 is prepared, so a restored
				// gettingTrackInfoItem restarts it after recreation.
				final AudioItem getInfoItem = gettingTrackInfoItem;
				if (getInfoItem != null) {
					// Live streams ask StreamInfoTask for server status unless this URL failed
					// before. A failure leaves the progress dialog up until the user cancels it.
					if (getInfoItem.type.isLiveStream()) {
						if (isDifferentFromLastBad(getInfoItem.uri)) {
							gettingTrackInfoItem = getInfoItem;

							StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
								@Override
								public void onLoaded(final ShoutcastStatus status) {
									showTrackInfo(getInfoItem, status);
								}

								@Override
								public void onError(String url, int errorCode) {
									// Only error codes -1 and -3 record the URL as lastBadUrl.
									if (errorCode == -3 || errorCode == -1) lastBadUrl = url;
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(getInfoItem.uri);
						}
						else {
							showTrackInfo(getInfoItem, ShoutcastStatus.empty());
						}
					}
					else {
						gettingTrackInfoItem = getInfoItem;

						final TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo tags) {
								// The tags give artist, album and year (empty without tags); the
								// title and description are the item's.
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = getInfoItem.title;
								trackInfoArtist = tags != null ? tags.artist : "";
								trackInfoAlbum = tags != null ? tags.album : "";
								trackInfoYear = tags != null ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = getInfoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};

						// Asset paths are joined with the playlist folder when it is set: folder
						// "tracks" and URI "a.mp3" open "tracks/a.mp3".
						if (getInfoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								final String uri = getInfoItem.uri;
								final String folder = playlist != null ? playlist.folder : null;
								final String source = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								AssetFileDescriptor afd = getAssets().openFd(source);
								task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackInfoItem = null;

								// The removal is posted so it runs after the current prepare call
								// returns.
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							// Tracks that are neither live streams nor assets have their tags read
							// over HTTP.
							HttpTrackInfoTask task = new HttpTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(getInfoItem.uri);
						}
					}
				}
				else {
					// With no item to look up, the progress dialog is dismissed.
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those set in onCreateItemContextMenu. Ids 11 to 19 are also handled
		// here.
		switch (item.getGroupId()) {
			// Ringtone, notification and alarm each check write-settings access first and the
			// storage permission second, carrying the type and row through both.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String listeningTo = buildListeningToText(audioItem);
							// An item with neither title nor URI would share an empty track, so
							// the app name is used instead.
							if (listeningTo.equals(getString(R.string.listening_to, ""))) {
								listeningTo = getString(R.string.listening_to, ThemeResolver.getAppName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Shows the progress dialog, and its onPrepareDialog call starts the lookup for the
			// stored item.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track, then play it.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Intent equality ignores extras, so play intents for different tracks
						// would share one PendingIntent under a shared request code. Each gets its
						// own code from IdGenerator.next().
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
								Radio181769_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.AlteZo.extra.TITLE", title);
						}
						final Intent loadIntent = Radio181769_PlaylistManager.createLoadIntent(this,
								"Radio181769_playlist.json");
						// The playlist load intent goes along as its own PendingIntent, with a
						// second fresh request code.
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly. Otherwise
							// AudioCacheService is started with the DOWNLOAD action and the
							// autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								final Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The same bound or unbound split, without autoplay.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both codes simply play the row.
			case 14:
			case 15:
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop only act on the current row of the playlist being played.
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
			// The current playing row is rewound and its stored progress reset. Any other row only
			// has its stored progress set to 0. The list is redrawn if either happened.
			case 18:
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
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.AlteZo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCacheFile(audioItem.uri);
						}
					}
				}
				break;
			// Unknown groups go to the superclass. Every handled group returns true even when its
			// checks let nothing happen.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is kept across a configuration change. onPause resets the mark.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Cancels any info lookup and drops the service reference. The binding itself was already
	 * released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On returning, an EXPANDED status triggers a new expansion, and SAVED reloads the saved copy
	 * if it is under a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			final PlaylistStatus refreshStatus = Radio181769_PlaylistManager.readStatus(this);
			if (refreshStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (refreshStatus == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 24 * 3600 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means no row is fully visible and is stored as 0. The player state and current track are
	 * saved along with the scroll row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentTop = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTop == -1) {
				currentTop = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTop);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int currentTop = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentTop);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingForConfigChange = false;
	}

	/**
	 * Each receiver is registered only while its field is null. onStop unregisters and clears all
	 * three, so every start and stop pair registers once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindPending blocks a second bind while one is in flight. onStop clears it, with or
		// without a completed bind.
		if (! serviceBound && ! bindPending) {
			bindPending = true;
			// The START action with player type 3 is the intent the bind uses. BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent serviceIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.AlteZo.Radio181769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.AlteZo.Radio181769.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, and cancels the cache sync. The
	 * service is unbound whether it is bound or only bind-pending, because a pending bind must
	 * also be released. Cached views are dropped so the next use looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && ! Radio181769_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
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
		progressBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// scroll offset is saved.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * A primary of -1 leaves the control deck background as it is. The accent goes to
	 * applyToolbarColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			backgroundColor = primaryColor;

			final LinearLayout deck = (LinearLayout) findViewById(R.id.music_controls);
			if (deck != null) {
				deck.setBackgroundColor(backgroundColor);
			}
		}

		applyToolbarColor(accentColor);
	}
}
