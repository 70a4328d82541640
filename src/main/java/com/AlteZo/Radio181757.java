/*
 * Shows a radio playlist in a list with a footer of playback controls, and hands the actual
 * playing to a bound audio service. Playlists come from string-array resources, either built at
 * once or loaded and expanded by a separate playlist-manager service that reports back through
 * local broadcasts. Whichever of the service connection or the playlist broadcast arrives second
 * reconciles the two playlists and starts any pending auto-play. The list's context menu runs a
 * chain of dialogs and permission requests for setting a sound, and it also drives sharing, cache
 * download and delete, and a track-info dialog. The activity binds the service and registers its
 * receivers in onStart, and it saves the playlist, unbinds and unregisters them in onStop.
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

import com.AlteZo.AudioService.PlayerState;
import com.AlteZo.CacheItem.State;
import com.AlteZo.Playlist.AdvanceMode;
import com.AlteZo.Playlist.PlaylistSource;
import com.AlteZo.Playlist.RepeatMode;
import com.AlteZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the footer buttons. updatePlaylistView also passes it
 * to the list adapter as both the row-click listener and the context-menu listener.
 */
public class Radio181757 extends AndromoActivity
                                 implements View.OnClickListener,
                                            AudioListAdapter.OnItemClickListener,
                                            AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Shared by every instance of the activity and read only by isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper parentResolver = new AndromoActivity.AndromoHelper();
	/**
	 * A value of -1 means not resolved yet. onCreate fills it in, and the share actions use it for
	 * the fallback text that names the app.
	 */
	int appNameRes = -1;
	/** Id of last permission request */
	private int permissionRequestCode = -1;
	/** Track from last permission request */
	private int pendingTrackIndex = -1; // -1 == unknown
	
	/**
	 * onStart replaces this each time with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * showToast creates one Toast and reuses it, so a new message replaces the text of the one
	 * already showing instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Set in onCreate. onStart registers the three receivers through it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Comes from the binder in onServiceConnected and is cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use first checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Default colors that last until applyToolbarColor runs at the end of onCreate and again
	 * whenever the toolbar swatch is ready.
	 */
	private int accentColor = 0xdfffffff;
	private int accentColorAlt = 0xdfffffff;
	/**
	 * The swatch color from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Becomes true once the connection is up and false on disconnect or in onStop. Together with
	 * bindRequested it stops onStart from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection exists. onStop therefore unbinds
	 * even if the service never connected.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide both which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the toolbar share action is kept or removed in onCreateOptionsMenu.
	 */
	private boolean shareMenuAllowed = true;
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * prevent registering any of them twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The blinker runnable flips this on every tick, so the time view alternates between visible
	 * and invisible.
	 */
	private boolean titleBlinkOn = false;
	private boolean audioCacheBound;
	/**
	 * Created while the activity is constructed, so runnables posted through it, such as the
	 * track-info display, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
	 * onServiceConnected or updatePlaylistView first has both the service and the playlist uses it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Null until the cache connection comes up. While it is null, the cache actions start the
	 * cache service with intents instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * The last text shown as the title. It is saved in the instance state and compared with the
	 * no_track string to decide when to blank the title.
	 */
	private String statusText;
	
	/**
	 * Serves both the bind made in onStart and the rebind made from playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's reference. updatePlaybackUi checks it for
			// null itself, and the later steps check it explicitly.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true; // indicates that service is bound
			// Refreshes the footer at once, because the service may already be playing this
			// playlist from an earlier session.
			updatePlaybackUi();
			// When the service is paused on this playlist, the blinking time display is stopped.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == PlayerState.Paused) {
					if (blinker != null) blinker.stop();
				}
			}
			// Nothing can be reconciled until both exist. If the playlist is still on its way from
			// the manager, PlaylistManagerReceiver does this work when it arrives.
			if (playlist == null || audioService == null) return;
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null && audioPlaylist.size() != 0) {
				// isSameAs() decides whether the service already plays this playlist. If it does,
				// the service's copy is taken so its current index and player state win over the
				// freshly built local one.
				if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					// The service gets player type 3 and auto-play switched off, so playback
					// starts only through playTrack or the play button.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
			}
			else { // get the local playlist to the service
				// The service has no playlist or an empty one, so the local playlist becomes the
				// service's playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			// An explicit track from the intent comes first. Otherwise a pending auto-play starts
			// track 0, but only if the service is stopped or is paused on a different playlist, so
			// a paused track of this same playlist is not restarted.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * When connected, it stores the cache service, sets its current file and merges this
	 * activity's cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true; // indicates that service is bound
			// The shared file name is set before the activity-specific file is loaded and merged.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio181757_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// The binding object is dropped together with the flag.
			cacheBinding = null;
		}
		
	};
	
	private AudioCacheBinding cacheBinding;
	/**
	 * The view fields are looked up lazily with findViewById and cleared in onStop or playTrack,
	 * which forces a fresh lookup later.
	 */
	private SeekBar seekBar; // current position is shown here
	private TextView currentTimeView; // formatted time is shown here
	private TextView trackTitleView; // track tile is shown here
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled each time by onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Remembers how far the info dialog was scrolled. onSaveInstanceState updates it from the live
	 * view, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the info dialog shows. They are saved and restored with the
	 * instance state, so an open dialog shows the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. While it is non-null a fetch is in progress; it is
	 * saved as "GettingTrackInfo", and restoring it sets needStartPlaying in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch that is running. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A URI equal to this makes isNewHtml return false, so onPrepareDialog skips the stream fetch
	 * for it and shows empty status instead. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist definition has to be expanded by the playlist manager. It selects the
	 * load path in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared after the
	 * first auto-play attempt, whether or not anything played.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and also when the refresh action has been removed from
	 * it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu starts the animation once it does.
	 */
	private boolean refreshActive;
	/**
	 * Keeps the refresh action in the options menu. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. Its OK button and cancel clear it, and it is saved
	 * so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private static boolean firstLaunch = true;
	/**
	 * The activity's playlist. It may be swapped for the service's own instance when both are the
	 * same playlist, after which both sides share one object.
	 */
	private Playlist playlist;

	/**
	 * Builds the share text for one item. For title "Song", artist "A" and year "1999" the inner
	 * text is "Song (A, 1999)". For album "B" and year "1999" with no artist it is "Song (B,
	 * 1999)". An item without a title falls back to its URI alone. A null item, or one with
	 * neither title nor URI, gives an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// For remote items the URI follows after a space, for example "Song (A, 1999)"
				// followed by " " and the item's URI.
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				text = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format. An empty result stays empty, so callers
		// can tell and put the app name in its place.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}
	
	/**
	 * Types 1, 2 and 3 stand for ringtone, notification and alarm. The pending type and index are
	 * stored first, so the dialog listeners and onRequestPermissionsResult can find them later.
	 */
	private void requestSoundPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission there are two routes: if a rationale is due, a confirm dialog
		// comes before the system request; otherwise the request goes straight out, with the type
		// as its request code.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type is passed as the request code, so the switch in
								// onRequestPermissionsResult can map it back to a sound type.
								ActivityCompat.requestPermissions(Radio181757.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
								// When declined, the pending state is cleared so a later result or
								// dialog cannot act on a stale track.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
								
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				// One listener serves both buttons, and the switch on which tells them apart.
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// The permission is already granted, so the sound is set now and the pending state is
			// cleared at once.
			switch (type) {
	        	case 1: // ringtone
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); 
					break;
	        	case 2: // notification sound
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); 
					break;
	        	case 3: // alarm sound
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); 
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long timeout) {
		final Intent intent = new Intent("com.AlteZo.Radio181757.PlaylistManager.action.LOAD", null, this, Radio181757_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181757_playlist.json");
		// The timeout is passed as the maximum age in milliseconds. onCreate passes 0 when
		// restoring track-info state and 86400000, which is 24 hours, otherwise; onRestart always
		// passes 24 hours.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}

	/**
	 * Clears the in-progress markers at once, then builds the dialog content on the handler's
	 * thread, removing the progress dialog 3 before it shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastStatus metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					String description;
					String shoutcastText;
					// A null result, or the very instance returned by ShoutcastStatus.empty(),
					// gives just the title and an empty status section, which onPrepareDialog then
					// hides.
					if (metadata == null || metadata == ShoutcastStatus.empty()) {
						description = item.title;
						shoutcastText = "";
					}
					else {
						String metadescription = metadata.getSongTitle();
						// The title and the stream's song title are separated by a blank line,
						// made of two line separators; without a song title only the title is
						// shown.
						description = metadescription.length() > 0? item.title + lineSeparator + lineSeparator + metadescription: item.title;
						// A non-zero streamStatus counts as online.
						String status = metadata.streamStatus != 0?
 getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						// Five lines joined with the platform line separator: status, listeners,
						// peak, maximum and bitrate, with no separator after the last.
						StringBuilder builder = new StringBuilder();
						builder.append(status).append(lineSeparator);
						builder.append(listeners).append(lineSeparator);
						builder.append(peakListeners).append(lineSeparator);
						builder.append(maxListeners).append(lineSeparator);
						builder.append(bitrate);
						shoutcastText = builder.toString();
					}
					trackInfoTitle = description;
					trackInfoShoutcast = shoutcastText;
					// This path leaves artist, album and year empty, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Resets the scroll so new info opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
		 	.setPositiveButton(android.R.string.ok, clickListener)
		 	.setNegativeButton(android.R.string.cancel, clickListener)
		 	.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Sets visibility of 'Play' and 'Pause' buttons
	 * @param isPlaying
	 * true if player is currently playing a track, false otherwise
	 */
	private void updatePlayButtons(boolean isPlaying) {
		// Playing counts only when the service is playing this activity's playlist; while it plays
		// another playlist, Play stays visible.
		boolean playing = isPlaying && isPlaylistPlaying();
		// The button is looked up lazily because the footer controls are inflated from a ViewStub
		// in onCreate.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false for a null URI or for one equal to lastBadHtml. For example, with lastBadHtml
	 * "x" a URI "x" gives false and a URI "y" gives true.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Stores the pending type and index, then after confirmation opens the system write-settings
	 * screen for this package. The answer comes back to onActivityResult with request code 50,
	 * which continues with requestSoundPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.AlteZo"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}
	
	/**
	 * Shows a message.
	 * @param message
	 * the text to be displayed
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text and reused after that.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets text of current-time view in footer.
	 * @param text
	 * formatted time to be displayed (e.g. '0:45')
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * A color of -1 means the toolbar theme's text color is used; any other value is used as
	 * given. The alternate color comes from the theme's secondary color based on that accent, and
	 * the accent tints the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			// If the theme attribute is missing (resource id 0), accentColor keeps its previous
			// value.
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else accentColor = color;
		accentColorAlt = accentColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(accentColor);
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is not being set on a
	 * device with no phone. Each failure shows a long toast; on success SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null, which leads to the error toast instead of an
				// exception.
				if (playlist.isValidIndex(index)) {
					item = (AudioItem)playlist.getItem(index);
				}
				if (item != null) {
					// A live stream has no finite file that could be used as a sound.
					if (item.type.isLiveStream()) {
						int duration = Toast.LENGTH_LONG;
						String name = getSoundTypeName(type);
						String msg = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, msg, duration).show();
					}
					else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							// WiFi-only devices can't set ringtone...
							int duration = Toast.LENGTH_LONG;
							int messageResourceId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, messageResourceId, duration).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					int duration = Toast.LENGTH_LONG;
					int messageResourceId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageResourceId, duration).show();
				}
			}
			else {
				int duration = Toast.LENGTH_LONG;
				int messageResourceId = R.string.error_no_playlist;
				Toast.makeText(this, messageResourceId, duration).show();
			}
		}
		else {
			int duration = Toast.LENGTH_LONG;
			String name = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, duration).show();
		}	
	}

	/**
	 * Sets text of title view: either the current track-name or a status 
	 * message, such as "Preparing..." 
	 * @param text
	 * progress message to be displayed
	 */
	private void setTitleText(String text) {
		statusText = text; // kept for the saved instance state
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Requests that the audio service play the track at a given index.
	 * 
	 * <p>If the service is not bound yet, it will be bound.
	 * @param index
	 * the zero-based index of track to play
	 */
	private void playTrack(int index) {
		// The index is set on the local playlist first. The adapter lookup then confirms that an
		// item exists at that index, and with no adapter or no item nothing more happens.
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			// The request is sent only while audioService is set. bindService is reached only when
			// the reference is still set but onServiceDisconnected has cleared serviceBound.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// The play intent uses the service's own play action and class, and TRACK_INDEX
				// names the track.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi set the title,
				// since it writes the title only when that reference is null.
				trackTitleView = null;
				if (!serviceBound) { // bind to service now
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}	

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameResourceId;
		switch (type) {
        	case RingtoneManager.TYPE_RINGTONE:
				nameResourceId = R.string.ringtone;
				break;
        	case RingtoneManager.TYPE_NOTIFICATION:
				nameResourceId = R.string.notification_sound;
				break;
        	case RingtoneManager.TYPE_ALARM:
				nameResourceId = R.string.alarm_sound;
				break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
        return getString(nameResourceId);
    }	

	private static String getAnalyticsEventName() {
		// Always yields "radio_event".
		StringBuilder builder = new StringBuilder("Radio".toLowerCase()).append("_event");
		return builder.toString();
	}

	/**
	 * Builds an empty playlist with the shared key and modes, puts it in the manager's static
	 * slot, and then sends the resource array ids so the manager expands and saves the definition.
	 * The result arrives as a PLAYLIST_EXPANDED broadcast or as an ERROR with ERROR_EXPANDING, and
	 * both stop the refresh animation.
	 */
	private void expandPlaylist() {
		// First collect parameters for building the playlist:
		Intent intent = new Intent("com.AlteZo.Radio181757.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181757_PlaylistManager.class);
	
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same key as in onCreate's non-expandable path.
		expander.key = "Radio181757/radio_playlist_14";
		expander.source = PlaylistSource.AUTOMATIC;
		// Shuffle comes from the saved preference. Repeat starts as OFF here, and the broadcast
		// handler replaces it with the saved repeat mode.
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		// The manager's current playlist is set before the intent is sent.
		Radio181757_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181757_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181757_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181757_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181757_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181757_playlist.json");
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Before the menu exists this only sets refreshActive, and onCreateOptionsMenu starts the
		// animation later.
		startRefreshAnimation(); // playlist will be loaded via broadcast
	}

	/**
	 * The first call creates the adapter and later calls only swap in the playlist. It then
	 * restores the saved scroll index and applies the same auto-play rule as onServiceConnected,
	 * but only once the service is there.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) return;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181757);
			recyclerView.setAdapter(adapter);
		}
		else {
			((AudioListAdapter)adapter).setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				// For example: if the service is stopped, the track plays; if it is paused on this
				// same playlist, nothing happens; if it is paused on another playlist, the track
				// plays.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) { // start playing first track
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
			}
			// Cleared even when nothing was played, so auto-play is tried once per fresh launch.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences holding the shuffle and repeat modes. They are separate from the
		// activity-private preferences used for the scroll position.
		return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, saves the mode's name synchronously with commit, and shows the message if one is
	 * given.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		else servicePlaylist = null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The repeat mode reaches the service through its own setter, not through its playlist
		// field.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * Defaults to OFF. valueOf throws if the stored name is not a RepeatMode constant.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode mode = RepeatMode.OFF;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", null);
			if (name != null) mode = RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * The saved preference wins. Without one, the local playlist's mode is used, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private ShuffleMode getPlaybackMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", null);
			if (name != null) mode = ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Activity-private preferences, so this index does not mix with the mode preferences; it
		// defaults to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
			// that case is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current track index are written along with the
						// scroll index in one commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio181757_activity_title);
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

	/**
	 * Passes the "material" key to the shared helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");	
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
			{
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						// With write access granted, the chain goes on to the storage permission
						// for the same type and track.
						requestSoundPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else {
					// permission denied
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		// The base class is always told about the result, whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play gives the playlist to the service again and asks for the playlist's
					// current track, or for track 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
					startService(service);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			}
			else if (id == R.id.prev) {
				// If the service is playing this playlist it is asked to go back a track;
				// otherwise only the local index moves, and the list is redrawn so the highlighted
				// row follows.
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles based on the mode from getPlaybackMode, which reads the saved preference
				// first.
				if (getPlaybackMode() == ShuffleMode.SEQUENTIAL) { // button tapped when shuffle is OFF
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else { // button tapped when shuffle is ON
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the saved
				// preference and not from the playlist's field.
				RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId(); // track position passed to menu.add()
		// An item id of -1 does not come from the track menu, so the base class handles it.
		if (position == -1) return super.onContextItemSelected(item);
		final int type = item.getGroupId();
		// Track info: the item is remembered and dialog 3 is shown, and its onPrepareDialog starts
		// the fetch.
		if (type == 6) {
			if (playlist != null) {
				AudioItem audioItem = (AudioItem)playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (type) {
			case 1: // set ringtone
				if (ringtoneAllowed) {
					// On Android M and later, write-settings access is obtained first. Both paths
					// lead into requestSoundPermission for the storage permission.
					if (canWriteSettings()) {
						requestSoundPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
				
			case 2: // set notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
				
			case 3: // set alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // share a track
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = (AudioItem)playlist.getItem(position);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							// An empty share text is replaced by "listening to" with the app name.
							if (nowPlayingText.length() == 0) {
								String appName = ThemeResolver.getAppName(this, appNameRes);
								nowPlayingText = getString(R.string.listening_to, appName);
 							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else {
							int duration = Toast.LENGTH_LONG;
							int messageResourceId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageResourceId, duration).show();
						}
					}
					else {
						int duration = Toast.LENGTH_LONG;
						int messageResourceId = R.string.error_no_playlist;
						Toast.makeText(this, messageResourceId, duration).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// cache management:
			case 11: // save the selected item
				if (playlist != null) {
					AudioItem audioItem = (AudioItem)playlist.getItem(position);
					if (audioItem != null) {
						// Only downloadable items that are not live streams are cached.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from IdGenerator. A
							// PendingIntent matching an existing one's intent and request code
							// would otherwise reuse that existing one.
							int requestId = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							// A play request wrapped in a PendingIntent goes to the cache service
							// with the download. It carries the track index, player type, playlist
							// id, manager prefix, title, and a second PendingIntent that reloads
							// the saved playlist file.
							Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181757_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.AlteZo.extra.TITLE", title);
							}
							Intent loadIntent = Radio181757_PlaylistManager.createLoadIntent(this, "Radio181757_playlist.json");
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same data starts it.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				
			case 12: // download only (without playing)
				if (playlist != null) {
					AudioItem audioItem = (AudioItem)playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Download without playing: AUTOPLAY is false and no play intent is
							// attached.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
				}
				break;
				
			case 13: // cancel download
				// Cancel works only through a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = (AudioItem)playlist.getItem(position);
					if (audioItem != null) {
						String uri = audioItem.uri; 
						audioCacheService.cancelDownload(uri);
					}
				}
				break;
				
			// Both options start playback directly.
			case 14: // store then play when ready
			case 15: // play when ready 
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case 16: // pause
				// Pause and stop are sent only when the service holds this playlist and the chosen
				// row is its current track.
				boolean matches = false;
				if (audioService != null && playlist != null) {
					matches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}
				if (matches) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
				
			case 17: // stop
				matches = false;
				if (audioService != null && playlist != null) {
					matches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}
				if (matches) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
				
			// For the current track the service rewinds and the cached progress is reset. For any
			// other row only the cached progress is reset, which needs the cache service. The list
			// is redrawn only if something changed.
			case 18: // reset
				if (audioService != null && playlist != null) {
					boolean changed = false;
					matches = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (matches) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19: // delete
				if (playlist != null) {
					AudioItem audioItem = (AudioItem)playlist.getItem(position);
					if (audioItem != null) {
						String uri = audioItem.uri; 
						// Without a bound cache service, deletion goes through a DELETE intent.
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.AlteZo.extra.FROM_URI", uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteCacheFile(uri);
						}
					}
				}
				break;
				
			// all further options should be handled by super class:
			default:
				// Groups not handled here go to the base class.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio181757_activity_title);
		ViewStub castStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled with the radio controls layout. setInflatedId(View.NO_ID) keeps the
		// id the inflated layout already has.
		if (castStub != null) {
			castStub.setLayoutResource(R.layout.radio_controls);
			castStub.setInflatedId(View.NO_ID);
			View inflated = castStub.inflate();
			if (inflated == null) {
				castStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this); // use a linear layout manager
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) appNameRes = ThemeResolver.getAppNameResId(this);
		boolean needStartPlaying = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress when the state was saved sets needStartPlaying, which
			// makes the playlist load below use a timeout of 0.
			needStartPlaying = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title text is shown again through setTitleText, which also keeps it in
			// statusText.
			if (statusText != null) setTitleText(statusText);
			refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		boolean startFromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !startFromNotification;
		
		// If the manager is already loading or expanding, for example after a rotation, no new
		// request is made; its broadcast will deliver the playlist.
		if (!Radio181757_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio181757_track_types, R.array.Radio181757_track_files);
	
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours.
				long timeout = showingTrackInfo || needStartPlaying? 0L: 86400000L;
				loadPlaylist(timeout); // restore local playlist if one has been saved
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio181757/radio_playlist_14";
				expander = expander.withResources(this, R.array.Radio181757_track_files, R.array.Radio181757_track_titles,
																 R.array.Radio181757_track_descriptions, R.array.Radio181757_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaybackMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else {
			// The flags are worked out again only on a fresh start; after recreation the restored
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio181757_track_types, R.array.Radio181757_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio181757_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		
		// The hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager display = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = display.getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// -1 selects the theme's default text color.
		applyToolbarColor(-1); // default accent color from the toolbar theme
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		switch (id) {
			case 2: // track info
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface di, int whichButton) {
						// Clears the flag so a closed dialog is not saved as open.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				})
				.create();
				return dialog;
				
			case 3: // getting track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						// Cancelling the progress cancels the fetch and removes the dialog, so the
						// next showDialog(3) builds it anew and goes through onPrepareDialog
						// again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
   		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh action stays only for expandable playlists, and an animation asked for
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshActive) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class builds the rest of the menu from the same inflater and menu.
		boolean hasItems = super.onCreateOptionsMenu(inflater, menu, false);
		return hasItems;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and the references dropped before the base class tears the
		// activity down.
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
		boolean playlistCommand = false;
		switch (item.getItemId()) {				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					playlistCommand = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					playlistCommand = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					playlistCommand = true;
				}
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				playlistCommand = true;
				break;
				
			case R.id.refresh:
				// The scroll position is saved before expanding, so updatePlaylistView can return
				// to the same row when the expanded playlist arrives.
				saveScrollPosition(); // first save current scroll position, then expand w/refresh, then update
				expandPlaylist(); // playlist will be loaded via broadcast
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				playlistCommand = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				playlistCommand = true;
				break;
				
			case R.id.share:
				String nowPlayingText = "";
				// While the service is active its now-playing text is shared, except the no_track
				// text, and a remote item's URI is appended. Otherwise the local current item is
				// used, and if the text is still empty the app name is used.
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, trackName);
						nowPlayingText = trackName;
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += playingItem.uri;
					}
				}
				else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem audioItem = (AudioItem)playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(audioItem);
					}
				}
				if (nowPlayingText.length() == 0) {
					String appName = ThemeResolver.getAppName(this, appNameRes);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				playlistCommand = true;
				break;
		}
		return playlistCommand || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title is replaced by the track_has_no_title text.
				if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));
				View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
				View line = (View)trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.album_heading);
				line = (View)trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.year_heading);
				line = (View)trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				heading = (View)trackInfoView.findViewById(R.id.description_heading);
				line = (View)trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views have been
							// laid out.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// For live streams, stream info is fetched unless the URI equals lastBadHtml; in
				// that case empty status is shown right away.
				if (audioItem.type.isLiveStream()) {
					boolean newHtml = isNewHtml(audioItem.uri);
					if (newHtml) {
						trackInfoItem = audioItem;
						Radio181757StreamInfoCallback callback = new Radio181757StreamInfoCallback(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
					else {
						showTrackInfo(audioItem, ShoutcastStatus.empty());
					}
				}
				else if (audioItem != null) {
					trackInfoItem = audioItem; // remember while task is active
					Radio181757TrackInfoCallback callback = new Radio181757TrackInfoCallback(this, audioItem);
					// An asset is opened through the AssetManager with the playlist folder as
					// prefix. For example, folder "songs" and URI "a.mp3" give "songs/a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio181757TrackInfoFailureRunnable(this, audioItem));
							}
						}
					}
					else {
						// Any other item is fetched over HTTP by URI.
						HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no item remembered, for example after the fetch was cleared, a runnable
				// that clears the track info is posted.
				if (handler != null) {
					handler.post(new Radio181757ClearTrackInfoRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											 String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: { // ringtone
				// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
				} 
				break;
		    }
			case 2: { // notification sound
				// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
				} 
				break;
		    }
			case 3: { // alarm sound
				// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
				} 
				break;
		    }
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// reset these to default values
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus state = Radio181757_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int tempY = scrollView.getScrollY();
				trackInfoScrollY = tempY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.AlteZo.broadcast.STATE_CHANGED");
			filter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.AlteZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.AlteZo.Radio181757.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio181757_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when the bind was only requested, because bindService had already been
			// called.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsHolder = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsHolder != null) {
				musicControlsHolder.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sync the stored cache status with the playlist
	*/
	final class CacheSyncTask extends AsyncTask {
		Radio181757 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) { // got both? cross-check!
				// Both flags are read once per run from NetworkState.
				boolean hasNetwork = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				int size = activity.playlist.size();
				if (activity.audioService != null) { // check if matches currently playing track:
					boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used, so no row
					// matches.
					AudioItem playingItem = playlistMatches? activity.audioService.getCurrentItem(): AudioItem.empty();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem aitem = (AudioItem)activity.playlist.getItem(i);
						if (aitem == null) continue;
						String uri = aitem.uri;
						boolean matches = aitem.isSameAs(playingItem);
						CacheItem citem;
						if (activity.audioCacheService.isCached(uri)) { // if it appears in cache, check if it is okay:
							citem = activity.audioCacheService.getCacheItem(uri);
							// A saved item loses its saved flag when there is no network or its
							// file is missing; for example, an empty path resets it even with a
							// network.
							if (citem.saved) { // check if it should be marked as not-saved
								boolean reset = !hasNetwork;
								if (!reset) {
									reset = activity.audioCacheService == null || citem.path == null || citem.path.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(citem.path))).exists();
								}
								if (reset) {
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
							}
							else { // check if it should be marked as saved
								State eid = citem.state;
								// A DOWNLOADED item not yet marked saved becomes saved if its file
								// exists and the network check passes; otherwise its state goes
								// back to NONE.
								if (eid == State.DOWNLOADED) {
									boolean reset = !hasNetwork;
									if (!reset) {
										reset = activity.audioCacheService == null || citem.path == null || citem.path.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(citem.path))).exists();
									}
									if (reset) {
										activity.audioCacheService.setItemState(uri, State.NONE);
									}
									else {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									changed = true;
								}
							}
							State state = citem.state;
							// QUEUED items start downloading only when downloads are allowed and
							// the item is downloadable and not live.
							if (autoDownload && state == State.QUEUED) {
								if (aitem.isDownloadable() && !aitem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(aitem.uri);
								}
							}
							else if (state == State.PLAYING || state == State.STREAMING) { // check if it should be playing
								// A PLAYING or STREAMING mark on any row that is not the service's
								// current track is stale and becomes STOPPED.
								if (!playlistMatches || !matches) { // reset playing status if no track is active
									activity.audioCacheService.setItemState(uri, State.STOPPED);
									changed = true;
								}
							}
						}
						// The matching row gets the service's real state: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playlistMatches && matches) { // check if playing state is staged for this track
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(uri, State.STREAMING);
								}
								else {
									activity.audioCacheService.setItemState(uri, State.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(uri, State.PAUSED);
								changed = true;
							}
						}
					}
				}
				else { // audio service not available
					// Without the audio service, only the saved and downloaded checks run.
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem aitem = (AudioItem)activity.playlist.getItem(i);
						if (aitem == null) continue;
						String uri = aitem.uri;
						CacheItem citem;
						if (activity.audioCacheService.isCached(uri)) { // if it appears in cache, check if it is okay:
							citem = activity.audioCacheService.getCacheItem(uri);
							if (citem.saved) { // check if it should be marked as not-saved
								boolean reset = !hasNetwork;
								if (!reset) {
									reset = activity.audioCacheService == null || citem.path == null || citem.path.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(citem.path))).exists();
								}
								if (reset) {
									activity.audioCacheService.setItemSaved(uri, false);
									changed = true;
								}
							}
							else { // check if it should be marked as saved
								State eid = citem.state;
								if (eid == State.DOWNLOADED) {
									boolean reset = !hasNetwork;
									if (!reset) {
										reset = activity.audioCacheService == null || citem.path == null || citem.path.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(citem.path))).exists();
									}
									if (reset) {
										activity.audioCacheService.setItemState(uri, State.NONE);
									}
									else {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed != null && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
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
	 * Ignores every broadcast while the service is not playing this activity's playlist. State
	 * changes update the buttons, the blinker, the position and the title, and position broadcasts
	 * update the time text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) return;
			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
					// On pause, the blinking time display is stopped.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) blinker.stop();
						break;
						
					case Playing:
						updatePlaybackUi(); // set text-title, position and play button icon
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
						
					// While preparing, the title shows the service's text and the position goes
					// back to 0:00.
					case Preparing:
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
						
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When stopped, the title is blanked unless it shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
						break;
				}
				// The list is redrawn so each row's play state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) { // a new position from 0 to the track duration
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setTimeText(timeText);
				}
				else {
					final int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any text is blanked
				// when the current title is not no_track; for example, a title of "Song" becomes
				// "".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			}
			else if ("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.AlteZo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTitleText(errorMessage);
			}
		}
	}

	/**
	 * Matches the two ringtone broadcasts but does nothing for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.AlteZo.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results. A loaded or expanded playlist replaces the local one and is
	 * reconciled with the service, a missing saved playlist starts an expansion, and an expansion
	 * error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the old local one.
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist savedPlaylist = Radio181757_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                	playlist = savedPlaylist;
                	// The saved modes override whatever the stored playlist carried.
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	// Make sure that the playlist has the correct state and track index
                	// after restoring playlist from local preferences:
                	sync: if (audioService != null && playlist != null) {
                		Playlist servicePlaylist = audioService.getPlaylist();
                		if (servicePlaylist != null) { // if playing, get the playlist from the player
                			// Playlist.init() is called before the playlists are compared.
                			Playlist.init();
                			if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    			if (!servicePlaylist.isSameAs(playlist)) break sync; // other playlist in service: leave it alone
                    			int index = -1;
                				int serviceIndex = servicePlaylist.getCurrentIndex();
                				// The service's index is trusted only if it points at the item the
                				// service is playing; otherwise the playing item is looked up by
                				// object and then by URI. For example, if the service index is 4
                				// but the playing item is now at 2, the lookup gives 2.
                				if (serviceIndex == -1 || !AudioItem.areSame((AudioItem)servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                					AudioItem playingItem = audioService.getCurrentItem();
                					if (playingItem != null) {
                						index = playlist.indexOf(playingItem); // better try to match with object, for duplicates
                						if (index == -1) index = playlist.indexOfUri(playingItem.uri); // if not use URI
                					}
                				}
                				else {
                					index = serviceIndex;
                				}
	                            if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                           	}
                			// The service's player state is copied into the new playlist.
                			PlayerState state = audioService.getState(); 
                            playlist.playerState = state;
                       	}
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
               		}
                	updatePlaylistView();
                	// Only the loaded path saves the playlist right away; an expansion asked for
                	// SAVE_AFTER_EXPANDING instead.
                	savePlaylist();
               		if (same) {
	               		audioService.setPlaylist(playlist);
	               		audioService.playerType = 3;
               		}
               		updatePlaybackUi();
	    			if (audioService != null && isPlaylistPlaying()) {
	    				if (audioService.getState() == PlayerState.Paused) {
	    					if (blinker != null) blinker.stop();
	    				}
	    			}
				}
            } // a stored playlist was found and loaded
            else if ("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the definition is expanded from the
                // resource arrays.
                expandPlaylist();
            } // no stored playlist was found (or it was expired)
            else if ("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getPlaybackMode();
                Playlist savedPlaylist = Radio181757_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                	playlist = savedPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;

                	// Make sure that the playlist has the correct state and track index
                	// after expanding playlist definition:
                	sync: if (audioService != null && playlist != null) {
                		Playlist servicePlaylist = audioService.getPlaylist();
                		if (servicePlaylist != null) { // if playing, get the playlist from the player
                			Playlist.init();
                			if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    			if (!servicePlaylist.isSameAs(playlist)) break sync; // other playlist in service: leave it alone
                    			int index = -1;
                				int serviceIndex = servicePlaylist.getCurrentIndex();
                				if (serviceIndex == -1 || !AudioItem.areSame((AudioItem)servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                					AudioItem playingItem = audioService.getCurrentItem();
                					if (playingItem != null) {
                						index = playlist.indexOf(playingItem); // better try to match with object, for duplicates
                						if (index == -1) index = playlist.indexOfUri(playingItem.uri); // if not use URI
                					}
                				}
                				else {
                					index = serviceIndex;
                				}
	                            if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
                           	}
                			PlayerState state = audioService.getState(); 
                            playlist.playerState = state;
                       	}
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 3;
               		}
                	updatePlaylistView();
               		if (same) {
	               		audioService.setPlaylist(playlist);
	               		audioService.playerType = 3;
               		}
				}
				// The animation stops whether or not a playlist came back.
				stopRefreshAnimation();
            } // a fresh playlist was expanded (e. g. after refresh expansion)
            else if ("com.AlteZo.Radio181757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // a playlist was saved
            else if ("com.AlteZo.Radio181757.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// true if the audio service is using this activity's playlist
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no separate write-settings permission, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean ok;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		else {
			ok = true;
		}
		return ok;
	}

	/**
	 * PHONE_TYPE_NONE marks a device without telephony, such as one with WiFi only.
	 */
	private boolean hasPhoneService() {
		boolean result;
		TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if (manager != null) {
			result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			result = true; // if can't check, assume a phone
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// without a menu item yet, the animation is started once the menu is created
	private void startRefreshAnimation() {
		// With the item present, the action view is expanded right away and the pending flag is
		// cleared.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActive = false;
		}
		else {
			refreshActive = true;
		}
	}
	
	private void stopRefreshAnimation() {
		// Clears the pending flag even when there is no menu item yet, so onCreateOptionsMenu will
		// not start a cancelled animation.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshActive = false;
	}
	
	/**
	 * Updates position slider and text fields in footer
	 */
	private void updatePlaybackUi() {
		// Does nothing without the service or while it plays another playlist. The title is set
		// only when trackTitleView is null, and a position of -1 shows "0:00".
		if (audioService == null) return;
		boolean playlistMatches = isPlaylistPlaying();
		if (playlistMatches) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int msecs = audioService.getPosition();
				String position = msecs != -1? TimeFormatter.format(msecs): "0:00";
				setTimeText(position);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Starts the once-a-second position updates while the service is playing.
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager's current playlist is set before the SAVE intent is sent; it uses the same file
	 * name as loadPlaylist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.AlteZo.Radio181757.PlaylistManager.action.SAVE", null, this, Radio181757_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181757_playlist.json");
		Radio181757_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Updates the position display once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int msecs = audioService.getPosition();
						if (msecs != -1) {
							seekBar.setProgress(msecs);
							String position = TimeFormatter.format(msecs);
							setTimeText(position);
						}
						else {
							seekBar.setProgress(msecs);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else {
						int msecs = audioService.getPosition();
						if (msecs != -1) {
							String position = TimeFormatter.format(msecs);
							setTimeText(position);
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Each tick flips the time view between visible and invisible, driven by titleBlinkOn.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { 
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleBlinkOn? View.VISIBLE: View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		}
	);

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem audioItem = (AudioItem)playlist.getItem(position);
		if (audioItem != null) {
			String title = audioItem.title;
			menu.setHeaderTitle(title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

}
