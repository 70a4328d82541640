/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * which gets its commands as startService intents and reports back through local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio181756_PlaylistManager to load or expand it; the manager answers with broadcasts that
 * PlaylistManagerReceiver turns into the shared playlist field. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the UI is kept in
 * step only between those two calls. Service broadcasts and most UI updates are ignored unless
 * isPlayingCurrent reports that the service is playing this activity's playlist. Context menu
 * entries carry an action code as the group id and a list position as the item id. Setting a
 * ringtone waits in pendingType and pendingPosition through the write-settings screen and the
 * storage permission request.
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

// Radio playlist activity.
public class Radio181756 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Passed to setVolumeControlStream in onCreate, so the hardware volume keys change the music
	 * stream while this screen is in front.
	 */
	static final int VOLUME_STREAM = AudioManager.STREAM_MUSIC;

	/**
	 * Key in the activity's own preferences (getPreferences) that holds the first fully visible
	 * row; saveState writes it and restoreScroll reads it, with 0 when it is missing.
	 */
	static final String LAST_LIST_INDEX_PREF = "listIndex";
	/**
	 * Name of the shared preferences file behind getPrefs, which holds PLAYLIST_MODE and
	 * REPEAT_MODE; it is separate from the per-activity preferences used for the scroll position.
	 */
	static final String AUDIO_DEFAULTS_PREFS_NAME = "com.AlteZo.AudioActivity";
	/**
	 * Same file name is passed to the playlist manager for LOAD, SAVE and EXPAND, and to
	 * createLoadIntent for download-and-play, so every path reads and writes one stored playlist.
	 */
	static final String PLAYLIST_FILENAME = "Radio181756_playlist.json";
	/**
	 * Merged into the cache service by cacheConnection after the service's current file is set to
	 * "audio_cache.dat".
	 */
	static final String CACHE_FILENAME = "Radio181756_cache.dat";
	/**
	 * Written by saveState next to the scroll index, and only when a playlist exists.
	 */
	static final String PLAYER_STATE_PREF = "playerState";
	static final String CURRENT_TRACK_PREF = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, its text and its progress state survive the activity being recreated.
	 */
	static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
	static final String TRACK_INFO_BAD_HTML_STATE = "LastBad7Html";
	static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	static final String TRACK_INFO_SCROLL_STATE = "TrackInfoScrollY";
	/**
	 * Keeps refreshPending across recreation, so a refresh spinner requested before the options
	 * menu exists is shown once onCreateOptionsMenu runs.
	 */
	static final String REFRESH_PENDING_STATE = "StartProgressWhenActionReady";
	static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
	static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
	static final String STATUS_TEXT_STATE = "StatusText";

	// Track info dialog ID
	static final int TRACK_INFO_DIALOG = 2;

	// Getting track info dialog ID
	static final int GETTING_TRACK_DIALOG = 3;

	/**
	 * Kept apart from the permission request codes 1 to 3, so onActivityResult can tell a return
	 * from the system write-settings screen.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static boolean firstStart = true;
	/**
	 * Static and shared by every instance; used only by isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	/**
	 * Set from onToolbarSwatchReady when a text color is supplied.
	 */
	private int toolbarColor;
	private String statusText;              // Status text
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it stays null
	 * until the first connection, so every use checks for null.
	 */
	private AudioService audioService;      // Audio service
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSync;

	// View holding track info
	private View trackInfoView;

	/**
	 * Text for the track info dialog. showTrackInfo or the onTrackInfo callback fills these
	 * fields, onPrepareDialog reads them, and they are saved in the instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before GETTING_TRACK_DIALOG is shown and cleared
	 * when the info arrives or the fetch is cancelled. If it is non-null in the saved state,
	 * onCreate treats a fetch as in progress.
	 */
	AudioItem pendingItem;

	/**
	 * Running fetch, kept so that cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * Uri whose status page failed with code -1 or -3. isNewHtml returns false for it, so the info
	 * dialog skips the network fetch for that uri. It is declared volatile, so a write is seen
	 * across threads.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list needs expansion by the playlist manager. It decides
	 * between loading through the manager and building in place, and whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. It is used once, by
	 * refreshList or by onServiceConnected, whichever first has both a playlist and a service.
	 */
	private boolean autoStart;
	private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action of the options menu; it is null until onCreateOptionsMenu runs, or when
	 * needRefreshAction is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that showRefresh ran before refreshItem existed, so the spinner can be replayed when
	 * the menu is created.
	 */
	private boolean refreshPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	private Playlist playlist;              // Current playlist
	private AudioCacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView timeView;              // TextView showing time position of current track
	private TextView titleView;             // TextView showing status text
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate resolves the app-name resource id; the fallback share text uses it.
	 */
	int stationId = -1;
	/**
	 * Request code 1, 2 or 3 and the list position waiting on a permission step; -1 means nothing
	 * is pending. Every completion, refusal or cancel path sets both back to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;             // Toast displayed to user
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;// Color scheme colors
	/**
	 * bindPending is set when bindService is called and is cleared only in onStop. Together with
	 * audioBound it stops onStart from binding twice, and it makes onStop unbind a bind that was
	 * requested but has not connected yet.
	 */
	private boolean audioBound = false;     // Flag indicating audio service is bound
	private boolean bindPending = false;    // Flag indicating audio service bind is in progress
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
	 * autoStart and is set back to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the activity and the service settle on one playlist object and any pending
	 * autoplay is started. A service holding a different non-empty playlist keeps it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through a reference whose get may return null, which
			// the checks below allow for.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			updateUi();

			// When the service is paused on this playlist, blinking stops so the time stays still,
			// as the Paused branch of AudioServiceReceiver also does.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlistCopy = audioService.getPlaylist();

				// A service with no tracks is given this playlist with autoplay off, so it does
				// not start playing on its own.
				if (playlistCopy == null || playlistCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(playlistCopy)) {
					// For the same playlist the service's instance replaces the local one, so the
					// current index and player state shown match what is playing; the adapter is
					// switched to it as well.
					playlist = playlistCopy;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistCopy);
					}
				}

				// Here a requested track is played with no check on the service state, unlike
				// refreshList, which plays it only when the service is stopped or paused on
				// another playlist.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStart = false;
				}
				else if (autoStart) {
					// Track 0 starts only when nothing is playing, or when the service is paused
					// on a different playlist; autoStart is cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Sets the cache's current file first and then merges this activity's CACHE_FILENAME
			// into it.
			audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.loadAndMerge(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Cleared here so a stale binding is not kept after the cache service goes away.
			cacheBinding = null;
		}
	};

	/**
	 * Each tick applies the current blinkOn and then flips it, so the time view alternates.
	 * Starting from false, the first tick hides it and the second shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the elapsed time and reschedules itself every 1000 ms while the service is
	 * playing. It posts through the seek bar when there is one and through the time view
	 * otherwise, and it stops rescheduling as soon as playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			// With no seek bar only the text is updated; a position of -1 from the service is
			// shown as "0:00".
			if (seekBar == null) {
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					// The -1 position is passed to the seek bar as it is, while the text shows
					// "0:00".
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "Song", artist "A", album "B", year "1999" gives
	 * "Song (A, B, 1999)". With only album and year it gives "Song (B, 1999)", and with no details
	 * just "Song". With neither title nor uri it is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";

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
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						// With only a year the result is "Song (1999)", which the javadoc's cases
						// do not cover.
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// Remote items get their uri appended after a space; for example, title "Song (A)"
				// and uri "u" give "Song (A) u".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				// With no title the uri alone is used, if it is not empty.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Any non-empty text is wrapped in the listening_to format string; an empty result stays
		// "" so callers can fall back to the app name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Keeps the request in pendingType and pendingPosition, then either applies it at once when
	 * storage write permission is held or starts a permission request whose answer comes to
	 * onRequestPermissionsResult under the same code.
	 */
	private void requestSetAs(int requestCode, int position) {
		pendingType = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the explanation dialog is shown first; its
			// positive button requests the permission with pendingType as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio181756.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
				// Returns without clearing the pending fields, because the dialog or the
				// permission callback still needs them.
				return;
			}

			// Requests with requestCode, so onRequestPermissionsResult maps 1, 2 or 3 back to
			// ringtone, notification or alarm.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Codes 1 to 3 map to the RingtoneManager types; any other code is ignored.
		switch (requestCode) {
			case 1:
				setAs(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAs(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		// With permission already held the work is done synchronously, so the pending request is
		// cleared here.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.AlteZo.Radio181756.PlaylistManager.action.LOAD", null, this, Radio181756_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 while the
		// track info dialog is showing or a fetch is pending.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the info task callbacks and from onPrepareDialog. It clears the task and pending
	 * item at once, then posts the dialog work to the activity's handler so removeDialog and
	 * showDialog run through that handler's looper.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable()	{
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_DIALOG);

					String shoutcast = "";

					// Compares by identity with the ShoutcastStatus.empty() result, so the empty
					// status takes the plain-title branch.
					if (status != null && status != ShoutcastStatus.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						StringBuilder builder;

						// With a song title the dialog title becomes the item title, a blank line,
						// then the song; for example "Station", blank line, "Artist - Song".
						trackInfoTitle = status.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + status.getSongTitle() : audioItem.title;

						builder = new StringBuilder();
						// A streamStatus of 0 is shown as offline and any other value as online;
						// the following lines give current and unique listeners, then peak, max
						// and bitrate.
						builder.append(getString(status.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, status.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, status.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, status.bitrate));
						shoutcast = builder.toString();
					}
					else {
						trackInfoTitle = audioItem.title;
					}

					// Stream info has no tags, so artist, album and year are blanked and only the
					// Shoutcast section and description can show.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be separate
	 * objects, then stores it under PLAYLIST_MODE so getShuffleMode finds it later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before any later
				// getShuffleMode call.
				editor.commit();
			}
		}

		// The toolbar indicators pass a message; the options-menu items pass null and show no
		// toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode and the local playlist by its field; the
	 * mode is then stored under REPEAT_MODE and the optional message shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setPlayButtons(boolean playing) {
		// The pause button shows only while playing this activity's own playlist; in every other
		// case the play button shows.
		boolean playPressed = playing && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playPressed) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playPressed) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static and given the activity because CacheSyncTask calls it. It is false with no cache
	 * service or an empty path, and otherwise checks that the cache's file for that path exists.
	 */
	private static boolean isCachedFileReady(Radio181756 activity, String path) {
		return activity.audioCache != null && path != null && path.length() > 0 && (new File(activity.audioCache.getFilePath(path))).exists();
	}

	/**
	 * False for a null uri and for the uri stored in lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The positive button opens the system write-settings screen for this package;
	 * onActivityResult then checks canWriteSettings again and resumes with the stored type and
	 * position. Negative or cancel drops the request.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS with package data opens this app's own
						// entry on that screen.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.AlteZo"));

						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;

					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	// Carries the player state over to a newly loaded playlist
	private static void syncPlayerState(Radio181756 activity, Playlist newPlaylist) {
		// Without a service or a new playlist nothing changes. If the service has no playlist, the
		// new one is handed over without copying any state.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist current = activity.audioService.getPlaylist();

			if (current != null) {
				Playlist.init();

				// If the service is playing the activity's current playlist, the index step is
				// skipped and only the state is copied. Otherwise the service must be playing
				// something that isSameAs the new playlist, or the service is left untouched.
				if (!current.isEqualTo((Object)activity.playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is used when its item still matches the service's
					// current item; otherwise the item is looked up in the new playlist, first as
					// an item and then by uri.
					int index = current.getCurrentIndex();
					// For example, if the service's current item sits at index 5 of the new
					// playlist but is found only by its uri, the new playlist's current index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1, or one outside the new playlist, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied so the list rows show the same playing or paused
				// state as the service.
				newPlaylist.playerState = activity.audioService.getState();
			}

			// The service always ends up holding the new playlist with player type 3 whenever this
			// point is reached.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so a new message replaces the one showing
			// instead of queuing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means no color was given: the toolbar theme's text color is used. If the theme
		// attribute is missing, primaryColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}

		// secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
		// resolves.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
		// the same primaryColor.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAs(int position, int type) {
		// Checks in order: external storage mounted, a valid item, not a live stream, and for
		// ringtones hasWifi. Each failure shows its own long toast.
		if (!canUseExternalStorage()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// hasWifi is false only when the device reports no phone type, so ringtones are
				// refused on such devices.
				if (!hasWifi() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The work is handed to SetRingtoneService with the item, the playlist folder and
				// the type. The result comes back as a RINGTONE_SET or ERROR broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Sets the local current index first; if the adapter has no item at that index the call
	 * returns, with the index already moved.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem initialAudioItem = null;
		// recycler is set in onCreate, so this must not run before it.
		AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		if (adapter != null) {
			initialAudioItem = (AudioItem)adapter.getItem(index);
		}
		// Nothing is sent to the service when no item is found or no service is known yet.
		if (initialAudioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Radio181756.this, audioService.getClass());
			intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);

			startService(intent);
			// Clearing titleView makes updateUi look the view up again and rewrite the title from
			// the service's now-playing text.
			titleView = null;
			// The bind here only runs when a service object exists but audioBound is false, as
			// after a disconnect; the same play intent is used to bind.
			if (!audioBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateUi();
			}
		}
	}

	/**
	 * statusText keeps the last title so it can be saved in the instance state and checked by the
	 * Stopped and NOW_PLAYING_TEXT_CHANGED branches.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private String getTypeLabel(int type) {
		int value;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				value = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				value = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				value = R.string.notification_sound;
				break;

			default:
				// Callers pass only the three RingtoneManager types, so the exception marks any
				// other value.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(value);
	}

	/**
	 * Returns "radio_event"; the callers in this class discard the result.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the expander through the manager's static setCurrentPlaylist
	 * before starting EXPAND. The manager reads it, expands it from the four resource arrays, and
	 * answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.AlteZo.Radio181756.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181756_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio181756/radio_playlist_8";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Shuffle comes from the stored preference and repeat is always OFF, the same settings
		// onCreate uses when it builds the playlist directly.
		Radio181756_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181756_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181756_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181756_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181756_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist itself.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until the expanded broadcast, or an ERROR_EXPANDING status, calls
		// hideRefresh.
		showRefresh();
	}

	private void refreshList() {
		if (recycler == null) {
			return;
		}

		// The adapter is created on the first call and given the activity as context and as both
		// listeners; later calls only swap its playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181756));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position is restored every time the list is refreshed, including after each
		// load or expansion.
		restoreScroll();

		// Don't call autostart if no playlist yet
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
			// Autoplay starts only if the service is stopped, or paused on a different playlist,
			// so playback already running for this playlist is not restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
				playTrack(autoPlayTrack);
			}

			// Both flags are cleared even when nothing was started, so autoplay is tried at most
			// once per launch.
			autoPlayTrack = -1;
			autoStart = false;
		}
		else if (autoStart) {
			boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
				playTrack(0);
			}

			autoStart = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_DEFAULTS_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference wins. Failing that, the value comes from the playlist, then from the
	 * service, and finally SEQUENTIAL; it can still be null if the playlist's own mode is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (stored != null) {
			value = Playlist.ShuffleMode.valueOf(stored);
		}

		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			}
			else if (audioService != null) {
				value = audioService.getShuffleMode();
			}
			else {
				value = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return value;
	}

	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0 when nothing was saved.
			int firstIndex = prefs.getInt(LAST_LIST_INDEX_PREF, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
	}

	private void saveState() {
		if (layoutManager != null) {
			// Nothing is stored while layoutManager is null. NO_POSITION, for example with an
			// empty list or no fully visible row, is stored as 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LAST_LIST_INDEX_PREF, firstIndex);

					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}

					// commit is synchronous, so the values are on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The main guard of the class: the service must exist and hold a playlist that isSameAs this
	 * one; a null local playlist gives false.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From Android 6.0 (API 23) the user must grant write-settings access; earlier versions always
	 * return true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Looks the seek bar up if needed, zeros it, and resets the time text to "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Returns true when there is no TelephonyManager or the device reports a phone type other than
	 * PHONE_TYPE_NONE; only devices that report NONE get false.
	 */
	private boolean hasWifi() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or missing storage gives false.
	 */
	private static boolean canUseExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh action view shows progress. When the menu does not exist yet, the
	 * request is remembered in refreshPending instead.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared even with no menu item, so a spinner hidden before the menu exists
	 * is not replayed.
	 */
	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshPending = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is written only when
	 * titleView has been reset, and the progress updater is started when playing.
	 */
	private void updateUi() {
		if (audioService != null && isPlayingCurrent()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Each call while playing posts another progressUpdater run one second later.
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}

			setPlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before SAVE
	 * starts, and the manager saves that object to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.AlteZo.Radio181756.PlaylistManager.action.SAVE", null, this, Radio181756_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio181756_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id as the action code and the list position as its item id;
	 * onContextItemSelected reads both. Nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info (group 6) is offered only when the row has an item; without one, the
				// header falls back to a generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs hasWifi, the same check setAs makes for ringtones.
			if (ringtoneAllowed && hasWifi()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio181756_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static helper with "material".
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If access is now granted, the stored
	 * request continues into the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestSetAs(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		// super runs for every request code, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control-bar buttons and the shuffle and repeat indicators. Play, pause and stop
	 * go to the service as intents; previous and next go to the service only when it is playing
	 * this playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the play intent, so a tap on play
				// switches it to this list at the playlist's current index, or 0 with no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// Go to previous track
			if (isPlayingCurrent()) {
				// The service moves the track itself and reports back through the broadcasts.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

				startService(intent);
			}
			else {
				if (playlist != null) {
					// When the service is not on this playlist, only the local current index moves
					// and the list is redrawn; nothing starts playing.
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			// Go to next track
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					// MANUAL advance mode is used for the next button's local move.
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Set shuffle mode
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Any mode other than SEQUENTIAL counts as on, so a tap switches it back to
				// SEQUENTIAL.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Set repeat mode
			Playlist.RepeatMode nextMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
			// null mode counts as OFF.
			switch (nextMode) {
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
	 * The item id is the list position and the group id selects the action. Handled groups return
	 * true even when their guards stop the action; unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// An item id of -1 carries no position, so it goes straight to super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// With write-settings access the request goes straight to requestSetAs, which
					// still checks storage permission; without it the write-settings step comes
					// first.
					if (canWriteSettings()) {
						requestSetAs(1, id);
					}
					else {
						requestWriteSettings(1, id);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAs(2, id);
					}
					else {
						requestWriteSettings(2, id);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAs(3, id);
					}
					else {
						requestWriteSettings(3, id);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						// The share text is built for the pressed row, not for the track that is
						// playing.
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							// An empty text from getNowPlayingText is replaced with the
							// listening_to text for the app name.
							String text = nowPlayingText.length() == 0 ? getString(R.string.listening_to, ThemeResolver.getAppName(this, stationId)) : nowPlayingText;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

			case 6:
				// Show info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						// Only the pending item is set here; onPrepareDialog for
						// GETTING_TRACK_DIALOG starts the actual fetch.
						pendingItem = audioItem;
						showDialog(GETTING_TRACK_DIALOG);
					}
				}
				break;

			case 11:   // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so
						// PendingIntents for different rows stay separate instead of being matched
						// to an earlier one.
						int requestId = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						// The play intent names AudioService directly and carries the track index,
						// player type 3, the playlist id and the manager's preference prefix. This
						// lets the service play the row once the download finishes.
						Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
						if (p != null) {
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181756_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.AlteZo.extra.TITLE", title);
						}
						Intent loadIntent = Radio181756_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// A second PendingIntent carries the manager's load intent for this
						// playlist file.
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent operation = PendingIntent.getService(this, requestId, playIntent, 0);

						if (operation != null) {
							// With the cache service bound it is called directly; otherwise the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY true and
							// the play PendingIntent.
							if (audioCache != null) {
								audioCache.download(audioItem.uri, false, true, operation);
							}
							else {
								Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
								intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", operation);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:   // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download only: the direct call, or a DOWNLOAD intent with AUTOPLAY
						// false.
						if (audioCache != null) {
							audioCache.downloadFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:   // Stop download
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCache != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:   // Play
			// Groups 14 and 15 both play the row.
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:    // Pause
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:    // Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18: // Reset
				if (audioService != null && playlist != null) {
					boolean currentListItem = false;
					// For the service's current track, playback is rewound and the saved progress
					// for its uri set to 0. For any other row, only the saved progress is reset,
					// and only when the cache service is bound.
					boolean isSame = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isSame) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCache != null) {
							audioCache.setProgress2(playlist.getUri(id), 0);
						}
						currentListItem = true;
					}
					else {
						if (audioCache != null) {
							audioCache.setProgress2(playlist.getUri(id), 0);
							currentListItem = true;
						}
					}

					// The list is redrawn only when something was actually reset.
					if (currentListItem) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Remove from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						if (audioCache != null) {
							// Removal is a direct call when the cache service is bound, and a
							// DELETE intent otherwise.
							audioCache.deleteCacheFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * exists before any refreshList, and the saved state is restored before the playlist source is
	 * chosen, since the info-dialog flags change the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio181756_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
			// find the inflated layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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

		// The layout manager is kept in a field for saveState and restoreScroll.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = ThemeResolver.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when the dialog was showing or an info fetch was pending.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString(TRACK_INFO_BAD_HTML_STATE);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_STATE, 0);

			// A saved title is shown at once, before the service connects.
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_STATE);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Any launching intent's "AutoPlayTrack" extra is read on every creation, including
			// recreation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}

		// Autoplay is off after recreation and for launches from the notification, so neither one
		// restarts playback.
		autoStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no second request is started; its
		// broadcast will deliver the playlist.
		if (!Radio181756_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable lists are loaded through the manager and get the refresh action; fixed
			// lists are built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio181756_track_types, R.array.Radio181756_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 is passed while the info dialog is involved, and 86400000 ms
				// (24 hours) otherwise.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio181756/radio_playlist_8";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio181756_track_files,
						R.array.Radio181756_track_titles,
						R.array.Radio181756_track_descriptions,
						R.array.Radio181756_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// On recreation these flags were already restored from the bundle, so they are only
			// computed for a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio181756_track_types, R.array.Radio181756_track_files);
			}

			// If an expansion is running, its spinner is shown again, or deferred until the menu
			// exists.
			if (Radio181756_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Use the media stream volume for this screen
		setVolumeControlStream(VOLUME_STREAM);

		// The same ad layout is loaded again in onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 derives the icon color from the toolbar theme until onToolbarSwatchReady supplies
		// real colors.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the managed dialogs once; later showDialog calls reuse them and go through
	 * onPrepareDialog, so the content is filled in there.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Inflate custom view with track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not shown
						// again after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case GETTING_TRACK_DIALOG:
				// The indeterminate progress dialog stays up while an info task runs.
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and removes the dialog, so the next
						// showDialog creates it fresh and starts a new fetch.
						if (infoTask != null) {
							// Cancel info task
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_DIALOG);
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

	/**
	 * The share item is forced to show as an action, or removed. The refresh item is kept only
	 * when needRefreshAction is true, and a spinner requested earlier is replayed now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Make sure the action bar items are reset
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			// This is the replay point for showRefresh calls made before the menu existed.
			if (refreshPending) {
				showRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the parent's three-argument onCreateOptionsMenu with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any running info task is cancelled and the service reference dropped; unbinding itself
	 * happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				saveState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.share:
			{
				String nowPlayingText = "";

				// With an active service the text comes from its now-playing text; the no_track
				// placeholder is left out.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					// For a remote current item the uri is appended. For example, now playing "X"
					// with uri "u" gives the listening_to text for "X", then a space and "u".
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without an active service, the local playlist's current item is used if
					// there is one.
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the listening_to text with the app name, so the share text is
				// never empty.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ThemeResolver.getAppName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle items leave result false, so super.onOptionsItemSelected also runs
				// for them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll row and the playlist's state and index each time the activity pauses.
		saveState();

		retaining = false;
	}

	/**
	 * Runs on every showDialog. For track info it fills five sections, and a section with empty
	 * text has its heading, divider and text hidden. For the progress dialog it starts the right
	 * fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Set the strings
			if (!showingTrackInfo || trackInfoView == null) {
				// Returns early when the dialog was not opened through the track info flow, or
				// when its view has not been inflated.
				return;
			}

			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				// An empty title shows the track_has_no_title string.
				title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

			// Artist, album and year each need non-empty text to be shown; otherwise their
			// heading, line and text are all set to GONE.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artist != null) {
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artist != null) {
					artist.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (album != null) {
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (album != null) {
					album.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (year != null) {
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (year != null) {
					year.setVisibility(View.GONE);
				}
			}


			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcast != null) {
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcast != null) {
					shoutcast.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description != null) {
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);
					// Only the description section restores a scroll offset, since the ScrollView
					// matters only when it is shown.
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

					if (scroll != null) {
						// Put the scroll call in a post Runnable
						// so the layout can be completed first
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								// Posted so the layout is measured first; trackInfoScrollY is 0
								// for fresh info and the saved offset after recreation.
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description != null) {
					description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_DIALOG) {
			// Copied to a final local so the callbacks below keep the item even after pendingItem
			// is cleared.
			final AudioItem item = pendingItem;
			if (item == null) {
				// With no item, removal of the dialog is posted rather than done here while it is
				// being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_DIALOG);
						}
					});
				}

				return;
			}

			// Live streams are asked for Shoutcast status instead of file tags.
			if (item.type.isLiveStream()) {
				// A uri remembered in lastBadHtml is not fetched again; the info opens at once
				// with the empty status.
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					StreamInfoTask.LoadCallback parserDelegate = new StreamInfoTask.LoadCallback() {
						@Override
						public void onLoaded(final ShoutcastStatus status) {
							// Any status, including empty, goes through showTrackInfo, which also
							// closes the progress dialog.
							showTrackInfo(item, status);
						}

						@Override
						public void onError(String html, int code) {
							// A URL without a status page (-1) or with a page that is not one (-3)
							// is not asked again.
							if (code == -1 || code == -3) lastBadHtml = html;
						}
					};

					// The task is kept in infoTask so cancelling the progress dialog can stop it.
					StreamInfoTask task = new StreamInfoTask(parserDelegate);
					infoTask = task;
					task.execute(new String[]{item.uri});
				}
				else {
					showTrackInfo(item, ShoutcastStatus.empty());
				}

				return;
			}

			pendingItem = item;
			// The same callback serves both the asset and HTTP tag readers.
			TrackInfoListener parserDelegate = new TrackInfoListener() {
				@Override
				public void onTrackInfo(TrackInfo info) {
					// The tags give artist, album and year; the title and description are the
					// item's.
					infoTask = null;
					pendingItem = null;
					removeDialog(GETTING_TRACK_DIALOG);
					trackInfoTitle = item.title;
					// A null info gives empty artist, album and year, which hides those sections.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoShoutcast = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			};

			// Assets are read from an AssetFileDescriptor; everything else is fetched over HTTP
			// from the item's uri.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(parserDelegate);
				infoTask = task;

				try {
					String fileName = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// The asset path joins the playlist folder and the item uri; for example,
					// folder "music" and uri "a.mp3" give "music/a.mp3". An empty or null folder
					// uses the uri alone.
					String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

					task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
				}
				catch (IOException e) {
					// If the asset cannot be opened, the info still opens, with no tags and the
					// empty status.
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showTrackInfo(item, ShoutcastStatus.empty());
							}
						});
					}
				}

				return;
			}

			HttpTrackInfoTask task = new HttpTrackInfoTask(parserDelegate);

			infoTask = task;
			task.execute(new String[]{item.uri});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The position comes from pendingPosition, which was stored when the request was made; the
	 * request code picks the ringtone type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Each case acts only when the first result is PERMISSION_GRANTED; a refusal does
				// nothing but clear the pending fields.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAs(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when the user comes back.
		if (playlistExpandable) {
			AdLoader.refresh();
			// EXPANDED leads to expanding again, and SAVED to loading with a 24-hour maximum age;
			// any other status leaves the playlist as it is.
			PlaylistStatus playlistStatus = Radio181756_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is written only when present; onCreate treats its presence as a fetch
		// still in progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
		}

		savedInstanceState.putString(TRACK_INFO_BAD_HTML_STATE, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is left out and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Get scroll Y value
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_STATE, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
		savedInstanceState.putBoolean(REFRESH_PENDING_STATE, refreshPending);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_STATE, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent and player type 3. BIND_AUTO_CREATE creates the service if it
		// is not running, and the connection callback then syncs the playlists.
		if (!audioBound && !bindPending) {
			bindPending = true;
			Intent playIntent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start with the app-local LocalBroadcastManager and
		// unregistered in onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
			filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.AlteZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.AlteZo.Radio181756.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Covers the case where the service was already connected, since no new connection
		// callback will come.
		updateUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is already working on it
		if (playlistExpandable && !Radio181756_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Any running cache sync is cancelled; its loop checks isCancelled on each item.
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}

		// Unbind from the service
		if (audioBound || bindPending) {
			unbindService(audioConnection);
			// Both flags are cleared together, so the next onStart binds again.
			audioBound = false;
			bindPending = false;
		}

		// Remove the receivers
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

		// The cached views are reset so they are looked up again after restart, and so playTrack
		// and updateUi rewrite the title.
		titleView = null;
		seekBar = null;

		// Also clears refreshPending, so a spinner is not replayed after the stop.
		hideRefresh();
	}

	/**
	 * A text color other than -1 becomes the background of the music controls, and the background
	 * color is passed to applyToolbarColor to tint the icons and texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int backgroundColor) {
		if (textColor != -1) {
			toolbarColor = textColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// A background color of -1 makes applyToolbarColor use the theme's text color instead.
		applyToolbarColor(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the audio_main layout, which holds the controls stub and the recycler that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.AlteZo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
	 * with repeat OFF and the stored shuffle mode, and is synced to the service. NOT_LOADED falls
	 * back to expansion, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service follows this screen when
				// it has no playlist or holds one that isSameAs the old one.
				boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result through the static getCurrentPlaylist; a null
				// result leaves everything as it was.
				Playlist loadedPlaylist = Radio181756_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing runs before refreshList, so the autoplay check there sees the
					// service's state for the new playlist.
					syncPlayerState(Radio181756.this, playlist);
					refreshList();
					// A loaded playlist is saved straight back.
					savePlaylist();
					// The playlist is handed to the service again when it was following this
					// screen, even if syncPlayerState returned early.
					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateUi();

					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or rejected saved file triggers expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio181756_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlayerState(Radio181756.this, playlist);
					refreshList();
					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager published no playlist.
				hideRefresh();
			}
			else if (!"com.AlteZo.Radio181756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.AlteZo.Radio181756.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefresh();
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
	 * Turns the service's broadcasts into UI changes. Everything is ignored unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(stateValue)) {
					// Preparing shows the service's title and the pause button, starts blinking
					// the time, and zeros the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayButtons(true);

						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					// Stopped resets the progress and shows the play button. It clears the title
					// unless the title already reads no_track, so a stop never leaves an old track
					// name.
					case Stopped:
						resetSeekBar();
						setPlayButtons(false);

						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// Playing runs updateUi, which also starts the progress updater, then starts
					// blinking the time.
					case Playing:
						updateUi();

						setPlayButtons(true);

						if (blinkTimer != null) {
							if (timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}

						break;

					// Paused shows the play button and stops blinking.
					case Paused:
						setPlayButtons(false);

						if (blinkTimer != null) {
							blinkTimer.stop();
						}

						break;

					default:
						break;
				}

				// After any state change the list is redrawn so each row shows its new state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0.
					int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track. While stopped with some other message in the
				// title, an empty string is written instead.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Don't replace message
					value = "";
				}

				setTrackTitle(value);
			}
			else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.AlteZo.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of the playlist's items with the files on disk and with the
	 * player state. It returns a Boolean telling whether anything changed, and onPostExecute
	 * redraws the list when it did.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads every field through it.
		 */
		Radio181756 activity;

		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if (currentPlaylist != null && activity.audioCache != null) {
				// Caching and downloading permissions are read once per run.
				boolean cacheEnabled = NetworkState.isCacheAllowed();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service plays another playlist, an empty item is used, so no row
					// counts as the current one.
					boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					result = false;
					// The loop checks isCancelled on each item, so a cancel from onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;
							// True only for the row that is the service's current item.
							final boolean playlistItem = item.isSameAs(currentItem);

							if (activity.audioCache.isCached(uri)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(uri);

								// A saved entry whose file is missing, or saved while caching is
								// not allowed, is marked unsaved.
								if (cacheItem.saved) {
									boolean fileReady = cacheEnabled && isCachedFileReady(activity, cacheItem.path);
									if (!fileReady) {
										activity.audioCache.setItemSaved(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// A downloaded but unsaved entry is marked saved when its file
									// is ready; otherwise it goes back to NONE.
									boolean fileReady = cacheEnabled && isCachedFileReady(activity, cacheItem.path);
									if (fileReady) {
										activity.audioCache.setItemSaved(uri, true);
									}
									else {
										activity.audioCache.setItemState(uri, CacheItem.State.NONE);
									}

									result = true;
								}

								// The state is read from the cache item fetched above, which may
								// not reflect the updates just made.
								CacheItem.State cacheState = cacheItem.state;

								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (downloadEnabled && cacheState == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCache.downloadFile(item.uri);
									}
								}
								else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) && (!isSame || !playlistItem)) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is set to STOPPED.
									activity.audioCache.setItemState(uri, CacheItem.State.STOPPED);
									result = true;
								}
							}

							// The current track takes STREAMING or PLAYING from the service, or
							// PAUSED; a stopped service leaves it alone.
							if (isSame && playlistItem) {
								if (activity.audioService.isPlaying()) {
									activity.audioCache.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCache.setItemState(uri, CacheItem.State.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the saved and downloaded checks run; items that need
					// no change are skipped with continue.
					int count = activity.playlist.size();
					result = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;

							if (activity.audioCache.isCached(uri)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(uri);

								if (cacheItem.saved) {
									boolean fileReady = cacheEnabled && isCachedFileReady(activity, cacheItem.path);
									if (fileReady) {
										continue;
									}

									activity.audioCache.setItemSaved(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}

									boolean fileReady = cacheEnabled && isCachedFileReady(activity, cacheItem.path);
									if (fileReady) {
										activity.audioCache.setItemSaved(uri, true);
									}
									else {
										activity.audioCache.setItemState(uri, CacheItem.State.NONE);
									}
								}

								// Reached only after a change was made, so the list will be
								// redrawn.
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCache;
			}

			// Returned as an autoboxed Boolean; onPostExecute casts it back.
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean result = (Boolean)arg;

			// The list is redrawn only if the task was not cancelled, something changed, and the
			// recycler still exists.
			if (!isCancelled() && result && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
