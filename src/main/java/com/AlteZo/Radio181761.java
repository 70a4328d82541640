/*
 * Runs a radio-style audio screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests as intents to a bound audio service. An
 * expandable playlist is loaded, expanded and saved by a playlist manager service, which reports
 * back through local broadcasts that PlaylistManagerReceiver handles; any other playlist is built
 * directly from string-array resources. Playback changes come back the same way through
 * AudioServiceReceiver, which updates the title, time text, seek bar and play/pause buttons.
 * Ringtone-type context actions pass through write-settings and storage permission steps that keep
 * their pending request in two shared fields, and onStart binds the service and registers the
 * receivers that onStop releases.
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

public class Radio181761 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	// Constants
	//********************************************************************************************
	private final static String PLAYER_STATE_PREF_NAME = "playerState";
	private final static String CURRENT_TRACK_PREF_NAME = "currentTrack";
	/**
	 * The file the playlist manager service loads from and saves to for this screen; loadPlaylist,
	 * savePlaylist, expandPlaylist and the download action all pass the same name.
	 */
	private final static String AUDIO_FILENAME = "Radio181761_playlist.json";
	private final static String LIST_INDEX_PREF_NAME = "listIndex";
	/**
	 * Bundle keys that onSaveInstanceState and onCreate use to carry the track info dialog,
	 * pending fetch, status text and refresh-action flags across a configuration change.
	 */
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD_HTML = "LastBad7Html";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String STATUS_TEXT = "StatusText";
	private final static String START_PROGRESS = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Maximum age of a saved playlist that loadPlaylist accepts: 86400000 ms is 24 × 60 × 60 ×
	 * 1000, one day. Passing 0 instead tells the manager to ignore the age.
	 */
	private final static long PLAYLIST_EXPIRATION_AGE = 86400000L;
	/**
	 * Sentinel for applyToolbarColor meaning take the text color from the toolbar theme instead of
	 * a given color; onToolbarSwatchReady can pass the same -1 on through colorWithin.
	 */
	private final static int USE_DEFAULT_TOOLBAR_COLOR = -1;
	/**
	 * Player type that is written to the audio service and put into play intents whenever this
	 * screen hands its playlist over.
	 */
	private final static int RADIO_PLAYER_TYPE = 3;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills in each time
	 * they are shown.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int TASK_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen; the user's return from it arrives in
	 * onActivityResult.
	 */
	private final static int PICK_WRITE_SETTINGS = 50;

	// Permission request codes
	private final static int PICK_RINGTONE = 1;
	/**
	 * Request codes that checkStoragePermission, requestWriteSettingsPermission and
	 * onRequestPermissionsResult share; each maps to one RingtoneManager type when
	 * startSetRingtone finally runs.
	 */
	private final static int PICK_NOTIFICATION_SOUND = 2;
	private final static int PICK_ALARM_SOUND = 3;

	// Context menu groups
	private final static int RINGTONE_MENU_ITEM = 1;
	/**
	 * Group ids for context menu entries. onContextItemSelected switches on the group id, while
	 * the item id of each entry holds the row position.
	 */
	private final static int NOTIFICATION_SOUND_MENU_ITEM = 2;
	private final static int ALARM_SOUND_MENU_ITEM = 3;
	private final static int SHARE_MENU_ITEM = 4;
	private final static int TRACK_INFO_MENU_ITEM = 6;
	private final static int DOWNLOAD_MENU_ITEM = 11;
	private final static int CACHE_THIS_TRACK_MENU_ITEM = 12;
	private final static int CANCEL_CACHING_THIS_TRACK_MENU_ITEM = 13;
	private final static int STREAM_MISSING_NEXT_MENU_ITEM = 14;
	private final static int STREAM_MENU_ITEM = 15;
	private final static int PAUSE_MENU_ITEM = 16;
	private final static int STOP_MENU_ITEM = 17;
	private final static int CACHED_TRACK_MENU_ITEM = 18;
	private final static int DELETE_THIS_TRACK_MENU_ITEM = 19;

	// Instance variables
	//********************************************************************************************
	// Audio Cache members
	private static boolean enabled = true;

	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached from the
	 * toolbar.
	 */
	private static AndromoActivity.AndromoHelper parentResolver = new AndromoActivity.AndromoHelper();

	/**
	 * Starts at -1 and is replaced in onCreate by ThemeResolver.getAppNameResId. Both share paths
	 * pass it to ThemeResolver.getAppName so the app name fills in when a track yields no text.
	 */
	int defaultColor = -1; // use for Share so we have something to display

	// Permission related members
	private int permissionRequestCode = -1;
	/**
	 * Hold the pending ringtone action and row across the permission and settings dialogs, which
	 * finish after the calling method has returned. A value of -1 means nothing is pending, and
	 * the handlers reset both once a request is finished or declined.
	 */
	private int permissionTrackIndex = -1;

	// Variables related to the track info dialog
	boolean showingTrackInfo;
	/**
	 * The inflated track info layout. onPrepareDialog fills its children, and onSaveInstanceState
	 * reads its scroll position; the track* fields around it hold the values shown and survive
	 * rotation through the bundle.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The running track info fetch, kept so that cancelling the progress dialog and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Set by the stream info error callback. differsFromLastBad compares a uri against it so a
	 * stream that just failed is not fetched again; volatile makes a write from any thread visible
	 * to later reads.
	 */
	volatile String lastBadHtml; // Don't retry if same as last bad
	/**
	 * The item whose info is being fetched. onPrepareDialog for TASK_DIALOG reads it, and it is
	 * saved in the bundle so a fetch interrupted by rotation starts again.
	 */
	AudioItem pendingItem; // this item will be used after task is complete

	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * activeColor tints the play, pause and stop icons and the title and time text;
	 * applyToolbarColor derives dimmedColor from it.
	 */
	private int activeColor = 0xdfffffff; // for play, pause, stop and time text
	private int dimmedColor = 0xdfffffff;

	// Service related members
	private AudioService audioService;
	/**
	 * Both service references are taken from the binder in the connection callbacks and stay null
	 * until then, so callers check them first.
	 */
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true on connection. bindingInProgress keeps onStart and playTrack from
	 * binding twice while a bind is pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean cacheBound;
	private AudioCacheBinding cacheBinding;

	/**
	 * Receivers are created and registered in onStart only when null, and onStop unregisters and
	 * nulls them, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionAllowed = true;
	private boolean retainingInstance;

	// UI related members
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Set by every setTrackTitle call, even when the view is missing, so the latest text can be
	 * saved for rotation. It is also compared with the no-track string to decide whether a stopped
	 * player blanks the title.
	 */
	private String statusText; // Since state changes so quickly, it is important show latest
	/**
	 * Flipped on each blinker tick and holds the visibility to apply on the next one.
	 */
	private boolean blinkState = false; // True to display text, false to display nothing
	private final Handler handler = new Handler();
	/**
	 * Last swatch color from onToolbarSwatchReady, applied as the background of the controls bar.
	 */
	private int toolbarColor; // Use this to restore current toolbar color
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again for a playlist that
	 * can't be expanded. startRefreshAnimation uses startProgressWhenReady to defer the
	 * placeholder while the item is missing.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady; // use this when Refresh action item is not ready
	private boolean needRefreshAction; // ditto for whether to show refresh action or not

	// Audio Playlist members
	private Playlist playlist;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once, in
	 * onServiceConnected or refreshPlaylistView, whichever can act first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the playlist resources can be expanded by the manager. This decides whether the
	 * playlist goes through the manager's load, expand and save cycle or is built from resources
	 * at once.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first place that can
	 * act starts track 0 if the service is idle, then clears it.
	 */
	private boolean initialLoad;

	/**
	 * Handler for audio service connection
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference and refreshes the now-playing area. It
		// then reconciles playlists: if the service holds the same playlist, this screen adopts
		// the service's instance, and if the service holds none, it is given this one. Finally a
		// pending autoPlayTrack or an initial load starts playback, but only when the service is
		// stopped, or paused on a different playlist, so a track already playing is not
		// interrupted.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Set the UI based on the state of the service player
			updateNowPlaying();

			// A paused track of this playlist shows its time blinking straight away, as it does
			// when a Paused broadcast arrives.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startBlinker();

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSameAs(currentPlaylist))
					{
						// Adopting the service's instance puts the current index and player state
						// in one object shared by the service, this screen and the adapter.
						playlist = currentPlaylist;
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// The service has no playlist yet, so give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);
				}

				// Play immediately now that we've bound to a service with a playlist
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canStart) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					initialLoad = false;
					// Returning here skips the initial-load branch, so at most one track is
					// started and both one-shot triggers are consumed.
					return;
				}

				if (initialLoad)
				{
					if (canStart) playTrack(0);
					initialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Handler for audio cache service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Points the cache service at its common cache file name, then calls loadAndMerge with
			// this screen's own cache file name.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio181761_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Clears cacheBinding; cacheService is left holding its last reference.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, so a paused track's time
	 * blinks; hideBlinkerAndShowTimeText stops it and forces the text back on.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// If this TextView was provided, blink it
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Updates the time display (if a media player is available)
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Reads the service position, shows it on the seek bar if there is one and as formatted
		// time, and reposts itself every 1000 ms only while the service is playing, so the chain
		// ends by itself when playback stops. A position of -1 means unknown and shows 0:00.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						// A position of -1 also goes to the seek bar, while the text shows 0:00.
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					// Returning here keeps the time-only branch below from posting a second
					// update.
					return;
				}

				int progress = audioService.getPosition();
				if (progress != -1)
					setCurrentTimeText(TimeFormatter.format(progress));
				else
					setCurrentTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Methods
	//********************************************************************************************
	/**
	 * Build a text describing a track. This text is suitable for Share intents.
	 * @param item The item to describe
	 * @return the text describing a track.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// Build the text
		String text = "";
		// Joins only the non-empty parts among album, artist and year with commas in brackets
		// after the title, then adds the uri for remote items. Example: title Song, artist Band
		// and year 1999 with no album give Song (Band, 1999). Without a title the uri alone is
		// used, and with neither the text stays empty, giving the listening_to string around
		// nothing, which the share handler detects.
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Have a title (at least), check for Album, Artist, Year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// If the item has a URL, add it
				if (item.isRemote())
				{
					title += (title.length() > 0 ? " " : "") + item.uri;
				}

				text = title;
			}
			else
			{
				// No title, so fall back to the file name
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// The built text is always wrapped in the listening_to resource string, so an empty input
		// still gives a non-empty result.
		return getString(R.string.listening_to, text);
	}

	private void checkStoragePermission(int requestCode, int trackIndex)
	{
		// The action and row are stored before any dialog, because the dialog listeners and
		// onRequestPermissionsResult run after this method returns and read them from the fields.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		// Without WRITE_EXTERNAL_STORAGE, the request is made through a rationale dialog when the
		// platform asks for one, or directly; either way the outcome arrives in
		// onRequestPermissionsResult with the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The listener reads permissionRequestCode from the field, not the
						// parameter, because it runs later when the user taps a button.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Yes button clicked
								ActivityCompat.requestPermissions(Radio181761.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							default:
							{
								// Cancel and any other button drop the pending request, so a later
								// permission result finds nothing to act on.
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request), yesListener, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// With the permission already held, the action runs at once. A request code other than
			// the three PICK values does nothing, and the pending fields are cleared either way.
			switch (requestCode)
			{
				case PICK_RINGTONE:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PICK_NOTIFICATION_SOUND:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PICK_ALARM_SOUND:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Load playlist from a previously-saved file
	 * @param expireInMillis Maximum age in milliseconds of the saved playlist. 0 indicates to
	 * ignore the age of the playlist.
	 */
	private void loadPlaylist(long expireInMillis)
	{
		// Asks the manager service to load the saved playlist file, subject to the given age
		// limit; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
		// PlaylistManagerReceiver handles.
		Intent playlistIntent = new Intent("com.AlteZo.Radio181761.PlaylistManager.action.LOAD", null, this, Radio181761_PlaylistManager.class);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", expireInMillis);
		startService(playlistIntent);
	}

	/**
	 * Show the dialog for track info
	 * @param item The item which contains track info
	 * @param status The status of the stream, if available, to display in the dialog
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
	{
		// Clearing these first means a rotation after this point does not start the fetch again,
		// since onSaveInstanceState stores pendingItem only when it is set.
		infoTask = null;
		pendingItem = null;

		// Show the track info
		if (handler != null)
		{
			// Posting to the handler, which was created with the activity on its looper, runs the
			// dialog work there whichever thread called this method.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TASK_DIALOG);

					String metadata;

					// With no status or the empty status, only the item title is shown. Otherwise
					// the stream's song title follows the item title after a blank line, and the
					// metadata lists online or offline, current, unique, peak and maximum
					// listeners, and bitrate, one per line.
					if (status == null || status == ShoutcastStatus.empty())
					{
						trackTitle = item.title;
						metadata = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");

						trackTitle = (status.getSongTitle().length() > 0) ? item.title + newline + newline + status.getSongTitle() : item.title;
						// A non-zero streamStatus picks the online text; 0 picks offline.
						metadata = getString(status.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, status.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, status.maxListeners) + newline +
							getString(R.string.metadata_bitrate, status.bitrate);
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections;
					// the scroll position starts at the top.
					trackShoutcast = metadata;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Shows an OK/Cancel dialog. The same listener serves both buttons and tells them apart by
		// its which argument, while back or an outside tap goes to cancelListener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesListener)
			.setNegativeButton(android.R.string.cancel, yesListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Update the play and pause buttons.
	 * @param playing true if the audio is playing, otherwise false.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Treat as paused if this is a different playlist
		boolean showPause = playing && isPlayingCurrentPlaylist();

		// Exactly one of play and pause ends up visible: pause only when playing this screen's
		// playlist. The buttons are looked up lazily because they sit in the controls layout
		// inflated from the stub.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	private boolean differsFromLastBad(String html)
	{
		// True when the uri is non-null and differs from the one stored by the last failed stream
		// lookup; a null uri gives false.
		if (html != null && !html.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Stores the pending action and shows a rationale. OK opens the system write-settings
		// screen for this package, and onActivityResult continues with the storage check once the
		// permission is granted.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Yes button clicked
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.AlteZo"));
						startActivityForResult(intent, PICK_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};

		showPermissionRationale(getString(R.string.write_settings_permission_request), yesListener, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
	}

	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it; null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int action_bar)
	{
		// Apply color as appropriate for color of action bar
		if (action_bar == USE_DEFAULT_TOOLBAR_COLOR)
		{
			// No custom color, so use the toolbar theme's color
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				action_bar = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				activeColor = action_bar;
			}
		}
		else
		{
			// Custom color
			activeColor = action_bar;
		}

		// dimmedColor is the theme's secondary color for activeColor, or activeColor itself when
		// there is no toolbar theme.
		dimmedColor = activeColor;
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView songTextView = (TextView)findViewById(R.id.track_title);
		if (songTextView != null) songTextView.setTextColor(activeColor);

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setTextColor(activeColor);

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	private void startSetRingtone(int trackIndex, int type)
	{
		// Checks, in order, that external storage is mounted, that a playlist exists, that the
		// index is valid, that the item is not a live stream, and that a phone radio exists for
		// the ringtone type. Each failure shows a long toast; otherwise SetRingtoneService is
		// started with the item, the playlist folder and the RingtoneManager type.
		boolean externalStorageMounted = isExternalStorageMounted();
		if (externalStorageMounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Show current time, making sure the resource exists.
	 * @param timeText The text to be set into the time TextView.
	 */
	private void setCurrentTimeText(String timeText)
	{
		// The view is looked up lazily; if the layout has no time view, the call does nothing.
		if (currentTimeView == null)
		{
			// Try to look it up
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Set the current track and start playing it.
	 * @param index The index of the track to play in the playlist.
	 */
	private void playTrack(int index)
	{
		// Marks the index as current before the playlist is handed to the service, so the service
		// receives it already pointing at this row.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The track is read from the adapter; without an adapter, a track or a service, nothing is
		// started.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (track != null && audioService != null)
		{
			// Set the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = RADIO_PLAYER_TYPE;
			audioService.setAutoPlay(false);

			// The play request goes through startService with the index extra, so the service is
			// started and not only bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing trackTitleView makes updateNowPlaying set the title again from the service.
			trackTitleView = null;
			// If not bound yet, it binds with the same intent and returns; onServiceConnected then
			// refreshes the display.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service's playlist matches this screen's by Playlist.isSameAs. Most UI
		// updates driven by the service are gated on this check.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
		// allowed.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	private boolean hasTelephony()
	{
		// A missing telephony service counts as having a phone; only a phone type of NONE counts
		// as no telephony.
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyService == null || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only media or no media gives false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Turn the Refresh menu action item to a "Loading" placeholder to indicate it is in progress
	 */
	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the loading placeholder. If the menu is
		// not built yet, the request is remembered and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true; // Done in onCreateOptionsMenu because action may not be ready yet
	}

	/**
	 * Turn the Loading placeholder back to the Refresh icon because loading is done
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the deferred flag too means a menu built later does not bring the placeholder
		// back.
		startProgressWhenReady = false;
	}

	/**
	 * Update the track info area with title, time and play state
	 */
	private void updateNowPlaying()
	{
		// Touches the UI only when the service plays this screen's playlist. An active service has
		// a track loaded: the title is set, the time shown and the progress loop started while
		// playing; otherwise the time resets to 0:00. The buttons then follow isPlaying.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is taken from the service only after trackTitleView was cleared, which
				// playTrack and onStop do; in between, broadcasts keep it current.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int currentTime = audioService.getPosition();
				setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				// Starts the once-a-second progressUpdater chain, which stops itself when playback
				// stops.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		// The playlist is put in the manager's static slot before the SAVE request is started, so
		// it is in place when the service handles the intent; the manager then broadcasts
		// PLAYLIST_SAVED.
		Intent playlistIntent = new Intent("com.AlteZo.Radio181761.PlaylistManager.action.SAVE", null, this, Radio181761_PlaylistManager.class);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
		Radio181761_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Keep the audio service's playlist in step with a newly loaded playlist
	 * @param newPlaylist The playlist which was loaded or expanded
	 */
	private void syncAudioServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded playlist to the service without losing its place. If the service's
		// playlist is not equal to this screen's but matches the new one, the new playlist's
		// current index is set to the service's track; if it matches neither, nothing changes. The
		// new playlist then takes the service's player state before the handover.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.init();
				if (!currentPlaylist.isEqualTo((Object)playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;

					// Find the track the service is on in the new playlist
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept if it still points at its current item;
					// otherwise the item is searched in the new list by equality, then by uri.
					// Example: the service is on index 3, but that item now sits at 5, so areSame
					// fails, indexOf finds 5, and 5 becomes current.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					// An item not found leaves -1, which isValidIndex rejects, so the new
					// playlist's own index stays.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER_TYPE;
		}
	}

	/**
	 * Show the time text and stop the blinking
	 */
	private void hideBlinkerAndShowTimeText()
	{
		// Stopping the blinker can leave the text in its invisible phase, so visibility is forced
		// back on.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Start blinking the time text
	 */
	private void startBlinker()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Reset the seekbar and time text
	 */
	private void resetProgress()
	{
		// The seek bar is looked up lazily because onStop clears the cached reference.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Get title of activity for use in Analytics.
	 * @return This activity's title.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio181761_activity_title);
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

	/**
	 * Class names for ancestors
	 * @return array of String class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the ancestor screens come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Is the parent reachable by tapping on the app icon?
	 * @return true if reachable. Otherwise, false.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Should the Android toolbar be enabled?
	 * @return true if it is. Otherwise, false.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Continue a pending ringtone request once the user returns from the Write Settings screen
	 * @param requestCode For operation like PICK_WRITE_SETTINGS
	 * @param resultCode Return code from the other activity
	 * @param data (optional) Data from the other activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: if writing is still not allowed, the pending
		// request is dropped; if it is allowed and a request is pending, the storage permission
		// check continues for the same action and row. Every request code is also passed to the
		// superclass.
		if (requestCode == PICK_WRITE_SETTINGS)
		{
			if (!canWriteSettings())
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			else if (permissionRequestCode != -1 && permissionTrackIndex != -1)
				checkStoragePermission(permissionRequestCode, permissionTrackIndex);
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
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this screen's playlist to the service before starting it, so the
				// service switches to this playlist even if it was playing another. The track is
				// the playlist's current index, or 0 when there is no playlist.
				if (audioService != null)
				{
					// Send play intent to audio service with this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER_TYPE;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.AlteZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, the service moves the track. Otherwise
				// only the local current index moves and the list redraws, with no playback
				// started.
				if (isPlayingCurrentPlaylist())
				{
					// Since this is a current playlist, send intent to audio service
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Not a current playlist, so just update the track number
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE from the current mode and shows a toast
				// naming the new state.
				Playlist.ShuffleMode mode = getPlaylistShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist or no mode.
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; // starting point
				switch (mode)
				{
					case OFF:
					{
						// Change to Repeat One
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						// Change to Repeat All
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						// Change to No Repeat
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Handle the context menu
	 * @param item the menu which has been selected.
	 * @return true if handled, otherwise false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position (see onCreateItemContextMenu) and the group id carries
		// the action. An id of -1 is not one of ours.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Stores the row's item in pendingItem and shows the progress dialog; onPrepareDialog
			// starts the fetch for it.
			case TRACK_INFO_MENU_ITEM:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						pendingItem = track; // for TASK_DIALOG
						showDialog(TASK_DIALOG);
					}
				}
				return true;
			}
			case RINGTONE_MENU_ITEM:
			{
				// Each ringtone-type action first needs write-settings permission; once that is
				// held, checkStoragePermission handles storage permission and the final
				// startSetRingtone. A disallowed action is still reported as handled.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						checkStoragePermission(PICK_RINGTONE, trackIndex);
					else
						requestWriteSettingsPermission(PICK_RINGTONE, trackIndex);
				}
				return true;
			}
			case NOTIFICATION_SOUND_MENU_ITEM:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						checkStoragePermission(PICK_NOTIFICATION_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(PICK_NOTIFICATION_SOUND, trackIndex);
				}
				return true;
			}
			case ALARM_SOUND_MENU_ITEM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						checkStoragePermission(PICK_ALARM_SOUND, trackIndex);
					else
						requestWriteSettingsPermission(PICK_ALARM_SOUND, trackIndex);
				}
				return true;
			}
			case SHARE_MENU_ITEM:
			{
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							// Build the text
							String text = getNowPlayingText(track);
							// Falls back to the app name when the track text is empty or is only
							// the listening_to wrapper around nothing.
							if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
								text = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultColor));

							// Give users choices
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null) startActivity(intent);
				}
				return true;
			}
			case DOWNLOAD_MENU_ITEM:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					// For a downloadable non-live track, a PendingIntent that plays this row in
					// the audio service goes along with the download. It carries the playlist id,
					// manager prefix, title and a second PendingIntent that reloads the saved
					// playlist, so playback can start after the file arrives. Each PendingIntent
					// gets a fresh IdGenerator request code, which keeps them distinct from
					// earlier ones.
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist sendThisPlaylist = playlist;
						String trackTitle = track.title;
						Intent intent = new Intent("com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

						// Also attach context so that the audio service can be started after the download is done
						if (sendThisPlaylist != null) intent.putExtra("com.AlteZo.extra.PLAYLIST_ID", sendThisPlaylist.id);
						intent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181761_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) intent.putExtra("com.AlteZo.extra.TITLE", trackTitle);
						Intent loadIntent = Radio181761_PlaylistManager.createLoadIntent(this, AUDIO_FILENAME);
						intent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playNow = PendingIntent.getService(this, requestCode, intent, 0);

						if (playNow != null)
						{
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent that carries the same
							// autoplay intent.
							if (cacheService != null)
								cacheService.download(track.uri, false, true, playNow);
							else
							{
								// No cache service bound, so start it with the autoplay intent
								Intent downloadIntent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playNow);
								startService(downloadIntent);
							}

							getEventPrefix();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;
			}
			case CACHE_THIS_TRACK_MENU_ITEM:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream())
					{
						// Caches the file without autoplay, through the bound service or by
						// starting it with a DOWNLOAD intent.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
							intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							cacheService.downloadFile(track.uri);
					}
				}
				return true;
			}
			case CANCEL_CACHING_THIS_TRACK_MENU_ITEM:
			{
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						cacheService.cancelDownload(track.uri);
					}
				}
				return true;
			}
			case STREAM_MISSING_NEXT_MENU_ITEM: // fallthrough
			// Both stream entries simply play the row, as a tap on it would.
			case STREAM_MENU_ITEM:
			{
				playTrack(trackIndex);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing.
			case PAUSE_MENU_ITEM:
			{
				// Only applies if this is the currently-playing track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case STOP_MENU_ITEM:
			{
				// Only applies if this is the currently-playing track
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = RADIO_PLAYER_TYPE;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case CACHED_TRACK_MENU_ITEM:
			{
				// If this row is the service's current track, the service rewinds, and the row's
				// cache progress resets to 0 when a cache service is bound. For other rows only
				// the cache progress resets. The list redraws if anything changed.
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = RADIO_PLAYER_TYPE;
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (cacheService != null)
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updated = true;
					}

					if (updated)
					{
						// Update the list if shown
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case DELETE_THIS_TRACK_MENU_ITEM:
			{
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						// Deletes the cached file through the bound service, or by starting the
						// cache service with a DELETE intent.
						if (cacheService == null)
						{
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.AlteZo.extra.FROM_URI", track.uri);
							startService(intent);
						}
						else
							cacheService.deleteCacheFile(track.uri);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Set up activity
	 * @param savedInstanceState Use this to restore previous state of this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio181761_activity_title);

		// Set up the radio controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// Inflates the radio controls into the stub. An inflated id of -1 leaves the inflated root
		// with its own id, and the stub is hidden if inflation gives nothing.
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);

			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Must get controls after inflation
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Set up the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = ThemeResolver.getAppNameResId(this);

		// Resume/load playlist
		boolean shouldExpand = false;
		// Restoring after a restart. shouldExpand turns true when the track info dialog was
		// showing or a fetch was pending, and later makes loadPlaylist accept a saved playlist of
		// any age.
		if (savedInstanceState != null)
		{
			// Activity is restarting
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			shouldExpand = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) shouldExpand = true;

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the last shown title back before any service update arrives.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent mainIntent = getIntent();
		if (mainIntent != null)
		{
			autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = mainIntent.getBooleanExtra("fromNotification", false);
		}
		// A saved state or a notification launch means playback is already under way, so only a
		// fresh launch may start track 0.
		initialLoad = (savedInstanceState == null) && !fromNotification;

		// If the manager is idle, an expandable playlist is loaded through it and any other is
		// built at once from four parallel string arrays. If the manager is busy, its finishing
		// broadcast delivers the playlist; on a fresh start the expandable flags are recomputed,
		// and the refresh placeholder shows while it expands.
		if (!Radio181761_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist is not already loading or expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio181761_track_types, R.array.Radio181761_track_files);
			if (playlistExpandable)
			{
				// It's expandable, so try to load a recent version of the playlist
				needRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old; with dialog state to
				// restore, the age is ignored (0).
				loadPlaylist((!showingTrackInfo && !shouldExpand) ? PLAYLIST_EXPIRATION_AGE : 0L);
			}
			else
			{
				// The playlist can't be expanded. Build it immediately from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio181761/radio_playlist_20";
				// Files, titles, descriptions and types are read from four arrays with the same
				// layout, one entry per track.
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio181761_track_files,
					R.array.Radio181761_track_titles,
					R.array.Radio181761_track_descriptions,
					R.array.Radio181761_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// It was loading or expanding when the process was terminated
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio181761_track_types, R.array.Radio181761_track_files);

			if (Radio181761_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save current orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyToolbarColor(USE_DEFAULT_TOOLBAR_COLOR);
	}

	/**
	 * Sets up activity-specific dialogs
	 * @param id The type of dialog to be shown
	 * @return The dialog of the type requested, or whatever Activity would normally send back if no match.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Track info is an OK dialog; OK and cancel both clear showingTrackInfo. The task dialog
		// is an indeterminate progress dialog whose cancel, when a fetch is running, cancels it
		// and removes the dialog so a fresh one is built next time.
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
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
			case TASK_DIALOG:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(TASK_DIALOG);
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

	/**
	 * Play the track which was tapped in the list
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other starts that row and records no other state.
		if (position < 0) return;
		playTrack(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry stores the row position as its item id and the action as its group id, which
		// onContextItemSelected reads back. This menu offers only track info, ringtone (when a
		// phone radio exists), notification, alarm and share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_ITEM, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone only available if we have a phone
			if (ringtoneAllowed && hasTelephony())
				menu.add(RINGTONE_MENU_ITEM, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(NOTIFICATION_SOUND_MENU_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(ALARM_SOUND_MENU_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(SHARE_MENU_ITEM, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is shown in the toolbar when allowed and removed from the menu
		// otherwise.
		if (shareActionAllowed)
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
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh action is needed. A placeholder requested
		// before the item existed is started now that it exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) // use the flag set in onCreate after restoring instance
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflated menu to the superclass's three-argument variant to finish setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running info fetch and drops references; unbinding and receiver cleanup
		// happen earlier, in onStop.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handle the various menu actions.
	 * @param item Detect which of the menu items was selected
	 * @return true if handled, otherwise false
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			// Refresh saves the scroll position, then asks the manager to rebuild the playlist
			// from resources; the result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}
			case R.id.share:
			{
				// Send intent to share current track name
				String text = "";

				// Share prefers the service's now-playing text, unless that is the no-track
				// placeholder, plus the uri of a remote current item. Without an active service it
				// describes the selected playlist item, and with neither it names the app.
				if (audioService != null && audioService.isActive())
				{
					// There is a player. Use that as the source for text to be shared
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackName);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (text.length() > 0) text += " ";
						text += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// There is no player. Use the current list selection
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeResolver.getAppName(this, defaultColor));
				}

				// Give users choices
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// The mode is applied, but handled stays false, so the superclass also receives
				// the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		// Unhandled items, and those marked not handled above, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves scroll position, player state and current track each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				// Fills the track info layout from the track* fields; an empty title falls back to
				// the no-title string. For artist, album, year, stream info and description, the
				// heading, divider and text show together when the value is non-empty and hide
				// together otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					int headingId = R.id.title_text;
					TextView titleText = (TextView)trackInfoView.findViewById(headingId);
					if (titleText != null)
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

					// Make header respect whether there is data to fill it or not
					headingId = R.id.artist_heading;
					View tempView = trackInfoView.findViewById(headingId);
					headingId = R.id.artist_line;
					View lineView = trackInfoView.findViewById(headingId);
					headingId = R.id.artist_text;
					TextView artistText = (TextView)trackInfoView.findViewById(headingId);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (tempView != null) tempView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (tempView != null) tempView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// Make header respect whether there is data to fill it or not
					headingId = R.id.album_heading;
					tempView = trackInfoView.findViewById(headingId);
					headingId = R.id.album_line;
					lineView = trackInfoView.findViewById(headingId);
					headingId = R.id.album_text;
					TextView albumText = (TextView)trackInfoView.findViewById(headingId);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (tempView != null) tempView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (tempView != null) tempView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// Make header respect whether there is data to fill it or not
					headingId = R.id.year_heading;
					tempView = trackInfoView.findViewById(headingId);
					headingId = R.id.year_line;
					lineView = trackInfoView.findViewById(headingId);
					headingId = R.id.year_text;
					TextView yearText = (TextView)trackInfoView.findViewById(headingId);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (tempView != null) tempView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (tempView != null) tempView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// Make header respect whether there is data to fill it or not
					headingId = R.id.shoutcast_heading;
					tempView = trackInfoView.findViewById(headingId);
					headingId = R.id.shoutcast_line;
					lineView = trackInfoView.findViewById(headingId);
					headingId = R.id.shoutcast_text;
					TextView shoutcastText = (TextView)trackInfoView.findViewById(headingId);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (tempView != null) tempView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (tempView != null) tempView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					// Make header respect whether there is data to fill it or not
					headingId = R.id.description_heading;
					tempView = trackInfoView.findViewById(headingId);
					headingId = R.id.description_line;
					lineView = trackInfoView.findViewById(headingId);
					headingId = R.id.description_text;
					TextView descriptionText = (TextView)trackInfoView.findViewById(headingId);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (tempView != null) tempView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll restore is posted so it runs after the view has laid
								// out the new description text.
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
						if (tempView != null) tempView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case TASK_DIALOG:
			{
				// Each time the progress dialog is prepared, a fetch starts for pendingItem,
				// chosen by item kind. Live streams use StreamInfoTask unless their uri failed
				// last time, assets are opened inside the playlist folder, and anything else is
				// fetched over HTTP. Without a pending item, the progress dialog is removed at
				// once.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Use the live stream or local file task depending on what's being displayed
					if (item.type.isLiveStream())
					{
						// Live stream - use the stream getter
						if (differsFromLastBad(item.uri))
						{
							pendingItem = item; // store in case we rotate the screen
							StreamInfoTask.LoadCallback completed = new StreamInfoTask.LoadCallback()
							{
								@Override
								public void onLoaded(ShoutcastStatus status)
								{
									showTrackInfo(item, status);
								}

								@Override
								public void onError(String html, int err)
								{
									// The URL is kept only for error codes -3 and -1.
									if (err == -3 || err == -1) lastBadHtml = html;
								}
							};
							StreamInfoTask task = new StreamInfoTask(completed);
							infoTask = task;
							task.execute(new String[]{item.uri});
							return;
						}

						// A uri that failed last time skips the network and shows the dialog with
						// the empty status.
						showTrackInfo(item, ShoutcastStatus.empty());
						return;
					}

					// Local file - use the file getter
					pendingItem = item; // store in case we rotate the screen

					// The file-info result removes the progress dialog and shows artist, album and
					// year from the info, or blanks when the info is null.
					TrackInfoListener completed = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							infoTask = null;
							pendingItem = null;
							removeDialog(TASK_DIALOG);
							trackTitle = item.title;
							trackArtist = info != null ? info.artist : "";
							trackAlbum = info != null ? info.album : "";
							trackYear = info != null ? info.year : "";
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(completed);
						infoTask = task;
						try
						{
							String assetName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Example: folder music and uri a.mp3 open music/a.mp3; a null or
							// empty folder uses the uri as it is.
							if (folderName != null && !"".equals(folderName))
								assetName = folderName + "/" + assetName;

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
							return;
						}
						catch (IOException ioex)
						{
							// If the asset can't be opened, the dialog still shows with only the
							// title and description.
							ioex.printStackTrace();
							infoTask = null;
							pendingItem = null;

							final AudioItem errItem = item;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(errItem, null);
									}
								});
							}
							return;
						}
					}

					// Network file
					HttpTrackInfoTask task = new HttpTrackInfoTask(completed);
					infoTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				if (handler != null)
				{
					// The removal is posted so it happens after this prepare call has returned.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(TASK_DIALOG);
						}
					});
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Result of the Request Permissions dialog, if it is shown
	 * @param requestCode The request code passed in requestPermissions(Activity, String[], int)
	 * @param permissions The requested permissions
	 * @param grantResults The grant results for the corresponding permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Runs the pending ringtone action for the stored row when the first result is a grant; a
		// denial or an empty result just drops it. The pending fields are cleared in every case.
		switch (requestCode)
		{
			case PICK_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PICK_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PICK_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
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

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist, reads the manager's saved status: EXPANDED
		// triggers a fresh expand, SAVED reloads with the one-day limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Check status of the saved playlist to see whether it needs to be expanded or reloaded
			PlaylistStatus status = Radio181761_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(PLAYLIST_EXPIRATION_AGE);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is stored only while a fetch is pending, so onCreate can tell a fetch was
		// under way.
		if (pendingItem != null) savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is read from the live view only while the dialog shows;
			// otherwise no value is written and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		savedInstanceState.putBoolean(START_PROGRESS, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Reads the player type preference each time the screen becomes visible.
		sourceType = PodcastPreferences.getPlayerType(this);

		// Start and bind the audio service
		if (!serviceBound && !bindingInProgress)
		{
			// BIND_AUTO_CREATE creates the service if needed, with the START action intent;
			// bindingInProgress keeps a second bind from being issued before the first connects.
			bindingInProgress = true;
			Intent intent = new Intent("com.AlteZo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Set up AudioService callback
		if (audioReceiver == null)
		{
			// The audio service's state, text, position, track and error broadcasts are received
			// locally through LocalBroadcastManager.
			IntentFilter statusIntentFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.AlteZo.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
		}

		// Set up ringtone status callback
		if (ringtoneReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
		}

		// Set up Playlist callback
		if (playlistReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.AlteZo.Radio181761.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
		}

		// Refreshes the now-playing area using whatever service reference is already held.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio181761_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Clean up
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or while a bind is still pending, and clears both flags.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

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

		// Clearing the cached views makes the next update look them up again and lets
		// updateNowPlaying reset the title.
		trackTitleView = null;
		seekBar = null;

		// Turn the loading placeholder back to the Refresh icon
		stopRefreshAnimation();
	}

	/**
	 * Called once the Toolbar color is known
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorWithin)
	{
		// A swatch of -1 leaves the bar background as it is, but the inner color is still applied;
		// a colorWithin of -1 makes applyToolbarColor use the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (mainLayout != null) mainLayout.setBackgroundColor(toolbarColor);
		}

		// Also adjust the icon and text colors within the controls
		applyToolbarColor(colorWithin);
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

	private SharedPreferences getPrefs()
	{
		// Preference file where setRepeatMode and setShuffleMode store the chosen modes, separate
		// from the activity preferences that hold the list position.
		return getSharedPreferences("com.AlteZo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode to use for the playlist
	 * @return The shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		// The shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
		Playlist.ShuffleMode mode = null; // starting point
		if (mode == null)
		{
			if (playlist != null)
			{
				// Use the playlist value, if playlist exists
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// Use the audio service value, if it exists
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Returns the repeat mode to use for the playlist
	 * @return The repeat mode
	 */
	private static Playlist.RepeatMode getPlaylistRepeatMode()
	{
		// Fixed at OFF. The playlist receiver applies it to each loaded or expanded playlist, so a
		// repeat mode set on an older playlist object is not carried over.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Restore the saved list position.
	 */
	private void restoreListPosition()
	{
		// Scrolls to the first fully visible row saved by saveListPosition, or to 0 when none was
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_PREF_NAME, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Save the list position, player state and current track.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0; // view has not been laid out
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor state = prefs.edit();
				if (state != null)
				{
					state.putInt(LIST_INDEX_PREF_NAME, listIndex);

					if (playlist != null)
					{
						// The player state is stored by its enum name and the current index as it
						// is, which can be -1.
						state.putString(PLAYER_STATE_PREF_NAME, playlist.playerState.name());
						state.putInt(CURRENT_TRACK_PREF_NAME, playlist.getCurrentIndex());
					}
					// commit writes the preferences synchronously before onPause continues.
					state.commit();
				}
			}
		}
	}

	/**
	 * Refresh the playlist view. On initial startup, start playing the requested track.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// Adapter doesn't need to be set up more than once
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181761));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Update list position
		restoreListPosition();

		// Follows the same start rule as onServiceConnected: autoPlayTrack wins over the initial
		// load, and playback starts only when the service is stopped, or paused on another
		// playlist. Both triggers are consumed here when the service is bound; otherwise they wait
		// for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(autoPlayTrack);
				}

				// One-time only
				autoPlayTrack = -1;
			}
			else if (initialLoad)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrack(0);
				}
			}
			else
			{
				// There's nothing to do
				return;
			}

			initialLoad = false;
		}
	}

	/**
	 * Expand the playlist and refresh the playlist view
	 */
	private void expandPlaylist()
	{
		// Tell the playlist manager service to expand the playlist. It will be auto-saved
		Intent playlistIntent = new Intent("com.AlteZo.Radio181761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181761_PlaylistManager.class);
		// A template playlist with this screen's key and modes goes into the manager's static slot
		// first. The intent carries the four resource array ids and the file name and asks for a
		// save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio181761/radio_playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio181761_PlaylistManager.setPlaylist(expander.build());

		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181761_track_files);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181761_track_titles);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181761_track_descriptions);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181761_track_types);
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);

		// Always save afterward
		playlistIntent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		// Turn the refresh into a loading placeholder
		startRefreshAnimation();
	}

	/**
	 * Set the repeat mode of the audio service and playlist, and remember it in preferences.
	 * @param mode The mode to set
	 * @param toastText String displayed in Toast, if any
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Applies the mode to the service and the local playlist and stores its enum name under
		// REPEAT_MODE. A null or empty toastText shows nothing, which the options menu uses.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Set the shuffle mode of the playlist and the audio service playlist, and remember it in preferences.
	 * @param mode The mode to set
	 * @param toastText String displayed in Toast, if any
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Sets the mode on the local playlist and on the service's own playlist object, which may
		// be another playlist, and stores its enum name under PLAYLIST_MODE.
		if (playlist != null) playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Set the title of the playing track
	 * @param title The title of the track.
	 */
	private void setTrackTitle(String title)
	{
		// statusText changes even when the view can't be found, so the latest text is still saved
		// for rotation.
		statusText = title;
		if (trackTitleView == null)
		{
			// Try to look it up
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Get the prefix for event IDs.
	 * @return prefix string.
	 */
	private static String getEventPrefix()
	{
		// Lowercases the type and appends _event, giving radio_event.
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Receiver for set ringtone events
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.AlteZo.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receiver for playlist manager events
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED both adopt the manager's playlist with this screen's repeat and
			// shuffle modes, sync it with the service and refresh the list; LOADED also saves it
			// again and refreshes the now-playing area. NOT_LOADED goes on to expanding, so a
			// missing or too-old saved file leads to a rebuild. An ERROR status of ERROR_EXPANDING
			// removes the refresh placeholder.
			String action = intent.getAction();

			if ("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If audio service exists and has no other playlist, hand it the loaded one
				boolean playImmediate = false;
				// playImmediate is decided before playlist is replaced: it is true when the
				// service has no playlist or one matching the old playlist field.
				if (audioService != null)
					playImmediate = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

				// The modes are read before playlist is replaced, because getPlaylistShuffleMode
				// reads the current playlist's shuffle mode.
				Playlist.RepeatMode repeat = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

				Playlist managerPlaylist = Radio181761_PlaylistManager.getPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Keep the player and its playlist in sync
					syncAudioServicePlaylist(playlist);

					refreshPlaylistView();

					// Save to replace existing saved copy of this playlist
					savePlaylist();

					if (playImmediate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}

					updateNowPlaying();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						startBlinker();
				}
			}
			else if ("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Attempt to expand the playlist, which is the next step if it was not loaded
				expandPlaylist();
			}
			else if ("com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If audio service exists and has no other playlist, hand it the expanded one
				boolean playImmediate = false;
				if (audioService != null)
					playImmediate = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);

				Playlist.RepeatMode repeat = getPlaylistRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();

				Playlist managerPlaylist = Radio181761_PlaylistManager.getPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Keep the player and its playlist in sync
					syncAudioServicePlaylist(playlist);

					refreshPlaylistView();

					if (playImmediate)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER_TYPE;
					}
				}

				// Done expanding
				stopRefreshAnimation();
			}
			else if (!"com.AlteZo.Radio181761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.AlteZo.Radio181761.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum
					// lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Receiver for Audio Cache events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for audio events
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service is on this screen's playlist.
			String action = intent.getAction();

			// Events are only of interest for this playlist
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

				// Preparing shows pause and clears the time; Stopped resets progress and blanks
				// the title unless it already reads no track; Playing refreshes from the service;
				// Paused shows play and starts the blinker. The list then redraws so row states
				// match.
				switch (AudioService.PlayerState.valueOf(stateStr))
				{
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideBlinkerAndShowTimeText();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						hideBlinkerAndShowTimeText();

						// Blank out the old name until a new track starts
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
					{
						updateNowPlaying();
						updatePlayPauseButtons(true);
						hideBlinkerAndShowTimeText();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seekbar progress to match the position
				if (seekBar != null)
				{
					// A missing position extra counts as 0 and shows 0:00.
					int currentTime = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
				else
				{
					int currentTime = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
			}
			else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. A real text arriving while the service
				// is stopped is blanked when the title currently shows something other than no
				// track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// Show something when there's nothing to be shown in the player
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// Blank out the text while stopped to avoid showing the last-played name
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.AlteZo.broadcast.ERROR".equals(action))
			{
				// A service error replaces the title text when a message is present.
				String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	// Cache/Queue Synchronization
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Reconciles each playlist track's cache record with files on disk and with the player's
		 * state in the background; onPostExecute redraws the list when anything changed.
		 */
		Radio181761 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null)
			{
				// Network permission flags checked once per run: caching decides whether a file on
				// disk still counts, and downloading decides whether queued items start.
				boolean canCache = NetworkState.isCacheAllowed();
				boolean canDownload = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean playlistMatched = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Without a matching playlist the current track is AudioItem.empty(), so no
					// row counts as current.
					AudioItem currentTrack = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentTrack);

							if (activity.cacheService.isCached(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A saved entry loses its saved mark when caching isn't allowed or
								// its file is gone. A DOWNLOADED entry becomes saved when its file
								// exists and resets to NONE otherwise.
								if (cacheItem.saved)
								{
									// A saved item whose file is gone is no longer saved
									if (!(canCache && activity.cachedFileExists(cacheItem.path)))
									{
										activity.cacheService.setItemSaved(fromUri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// If there is a file, then it is saved, otherwise nothing is cached
									if (canCache && activity.cachedFileExists(cacheItem.path))
										activity.cacheService.setItemSaved(fromUri, true);
									else
										activity.cacheService.setItemState(fromUri, CacheItem.State.NONE);
									updated = true;
								}

								CacheItem.State state = cacheItem.state;
								// Queued entries start downloading when downloads are allowed and
								// the item is a downloadable non-live track.
								if (canDownload && state == CacheItem.State.QUEUED)
								{
									// Queued items need to be downloaded if possible
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.downloadFile(item.uri);
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!playlistMatched || !isCurrent))
								{
									// Playing states on tracks other than the current one indicate a missed notification
									activity.cacheService.setItemState(fromUri, CacheItem.State.STOPPED);
									updated = true;
								}
							}

							// The current track's state comes from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. Otherwise the loop moves
							// on without marking an update.
							if (playlistMatched && isCurrent)
							{
								// Current track (regardless of cache state)
								if (activity.audioService.isPlaying())
									activity.cacheService.setItemState(fromUri, activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
								else if (activity.audioService.isPaused())
									activity.cacheService.setItemState(fromUri, CacheItem.State.PAUSED);
								else
									continue;
								updated = true;
							}
						}
					}
				}
				else
				{
					// With no audio service, only the saved and downloaded marks are reconciled,
					// with the same rules as above.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.cacheService.isCached(fromUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								if (cacheItem.saved)
								{
									if (canCache && activity.cachedFileExists(cacheItem.path))
										continue;
									activity.cacheService.setItemSaved(fromUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;
									if (canCache && activity.cachedFileExists(cacheItem.path))
										activity.cacheService.setItemSaved(fromUri, true);
									else
										activity.cacheService.setItemState(fromUri, CacheItem.State.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			// A cancelled task leaves the list alone; onStop cancels a running task.
			Boolean updated = (Boolean)o;
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
}
