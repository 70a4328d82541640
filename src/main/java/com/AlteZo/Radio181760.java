/*
 * Runs a radio-style track list screen that builds or loads a playlist, shows it in a
 * RecyclerView, and controls playback through a bound AudioService. Playback commands go to the
 * service as intents, and the service's local broadcasts drive the title, elapsed time, seek bar
 * and play/pause buttons. Playlist loading and expansion go to Radio181760_PlaylistManager, and
 * its results come back as local broadcasts to PlaylistManagerReceiver. The playlist field, the
 * service reference and the stored shuffle and repeat modes are shared state that several paths
 * keep in step. Per-row context menu actions show a track info dialog, set a ringtone after
 * permission round trips, share, or forward cache and download requests.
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

public class Radio181760 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	/**
	 * Called by the list adapter with the tapped row position. Negative positions are ignored; any
	 * other position starts that row through playTrack.
	 */
	@Override
	public final void onItemClick(int viewId)
	{
		if (viewId < 0) return;

		playTrack(viewId);

		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and
	 * AudioServiceReceiver compares it with the no_track string to decide whether a stop or an
	 * empty now-playing text should blank the title.
	 */
	private String statusText;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the mode to three places so they agree: the activity's playlist, the playlist the
     * service currently holds (which may be another object), and the player preferences, where
     * getPlaylistMode reads it back when neither playlist exists. A toast appears only for a
     * non-empty message, so the options-menu paths that pass null change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
		// Save it in the playlist object
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// Set it in our audio service
		AudioService audioService = this.audioService;
		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Save it in the player preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				// commit writes synchronously, so the new value is stored before the toast is
				// shown.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Same three-way update as setShuffleMode, except that the service is told through
     * setRepeatMode rather than by editing its playlist field. The repeat indicator in onClick
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through this method.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
		// Set it in our audio service
		AudioService audioService = this.audioService;
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Save it in the playlist object
		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save it in the player preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Static, so every instance of this screen shares one helper for the isParentReachable check.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
	/**
	 * Set when a non-configuration instance is handed over, and cleared again in onPause.
	 */
	private boolean retainingInstance;

    @Override
    protected boolean isParentReachable()
    {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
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

    @Override
    protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

	// Intentionally does nothing.
    @Override
    protected void onUserLeaveHint()
	{
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		retainingInstance = true;
		// The flag is set before the superclass builds the object to retain, so it is already true
		// while that happens.
		return super.onRetainCustomNonConfigurationInstance();
	}


	private Playlist playlist;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Replaced only when the palette reports a real color; -1 from the palette leaves it unset.
	 */
	private int toolbarColor; // set when toolbar palette is generated
	/**
	 * Both colors start as a partly transparent white (alpha 0xDF). applyThemeColors replaces them
	 * once the toolbar theme or palette is known.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * -1 until onCreate resolves it through ThemeResolver. The share paths use it to insert the
	 * app name when a track has nothing to describe.
	 */
	int playerTheme = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	/**
	 * bindRequested is set as soon as bindService is called; serviceBound is set only when
	 * onServiceConnected runs. onStart checks both flags, so a second bind is not issued while the
	 * first is still pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Cache support
	private boolean cacheBound;
	private Toast toast = null;
	private AudioCacheService audioCacheService;
    private AudioCacheBinding pendingCacheTask;

	/**
	 * While a permission or settings round trip is open, this holds one of the PERMISSION_REQUEST_
	 * codes. The result callbacks use it to learn which sound type to set.
	 */
	private int pendingRequestType = -1; // left as -1 if none pending
	private int pendingItemIndex = -1; // valid if pendingRequestType isn't -1

	/**
	 * Switches for the context menu entries and the share action. Each starts true, and no method
	 * in this class assigns them again.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	/**
	 * True on a fresh launch that did not come from a notification. It is used up by whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Phase flag for the blink timer. It flips on every tick and decides whether the time view is
	 * shown or hidden.
	 */
	private boolean titleVisible = false;
	/**
	 * Created on the thread that builds the activity, so the runnables posted here run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Lowercases the fixed word and adds a suffix, so "Radio" becomes "radio_event".
	 */
	private static String getEventAction ()
	{
		return (("Radio").toLowerCase() + "_" + "event");
	}

	/**
	 * Before API level 23 there is no runtime write-settings grant, so the method returns true.
	 * From API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * If no TelephonyManager is available, the device is treated as having telephony. Only a
	 * reported phone type of NONE counts as a device without a phone, and that blocks the ringtone
	 * entry and the ringtone setting.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Only the MEDIA_MOUNTED state passes. A read-only mount reports a different state, so
	 * setItemAsSound refuses in that case.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text from the item's metadata and wraps it in the listening_to string. A null
	 * item, or an item with no title and no URI, leaves the argument empty; the share menu code
	 * detects that result and swaps in the app name.
	 */
	private String describeTrack(AudioItem item)
	{
		String who = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
			 	String album = item.album;
			 	String artist = item.artist;
			 	String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Metadata goes in parentheses in album, artist, year order, separated by commas.
				// For example, title "Song" with only artist "Band" and year "1999" gives "Song
				// (Band, 1999)". A title with no metadata at all is used alone.
				if (hasAlbum || hasArtist || hasYear)
				{
					who = title + " (";
					
					if (hasAlbum)
					{
						who += album;

						if (hasArtist)
						{
							who += ", " + artist;
						}

						if (hasYear)
						{
							who += ", " + year;
						}
					}
					else if (hasArtist)
					{
						who += artist;
						
						if (hasYear)
						{
							who += ", " + year;
						}
					}
					else if (hasYear)
					{
						who += year;
					}

					who += ")";
				}

				else who = title;

				// For remote items the URI follows the description after a space, for example
				// "Song (Band) " followed by the item URI.
				if (item.isRemote())
				{
					if (who.length() > 0) who += " ";
					who += item.uri;
				}
			}

			else
			{
				// An untitled item falls back to its URI alone. The album, artist and year are not
				// used in that case.
				String location = item.uri;
				if (location != null && location.length() > 0)
				{
					who = item.uri;
				}
			}
		}

		String description = getString(R.string.listening_to, who);
		return description;
	}

    /**
     * A toolbar color of -1 means the palette produced none, so the music controls keep their
     * layout background. The accent value always goes on to applyThemeColors, where -1 makes the
     * icons use the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
		if (toolbarColor != -1)
		{
			// Use color palette bg for toolbar bg
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	private static boolean playerAnimationAllowed = true;

	/**
	 * Looks up the shuffle mode in a fixed order: the activity's playlist first, then the service,
	 * then the stored preference. The first source that exists wins, even if its mode field is
	 * null.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}

			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}

			else
			{
				// Any stored value other than the SHUFFLE constant name reads as SEQUENTIAL. This
				// includes a missing key and SEQUENTIAL itself.
				String saved = getPlayerPreferences().getString(SHUFFLE_MODE_KEY, null);
				mode = Playlist.ShuffleMode.SHUFFLE.name().equals(saved)
						? Playlist.ShuffleMode.SHUFFLE
						: Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Preference key for the shuffle mode. The stored value is the enum constant name written by
	 * setShuffleMode.
	 */
	private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Opens a private preferences file by a fixed name. It is separate from the activity-scoped
	 * file that getPreferences uses for the scroll position.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		String prefsName = "com.AlteZo.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		return prefs;
	}

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. The result comes
	 * back as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast that stops the spinner.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();

		Intent intent = new Intent("com.AlteZo.Radio181760.PlaylistManager.action.EXPAND", null,
				context, Radio181760_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// The new playlist will adopt the current shuffle mode
		// and we'll leave repeat mode disabled
		expander.key = "Radio181760/radio_playlist_18";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.ownerClassName = getClass().getName();

		// The freshly built playlist is published through setCurrentPlaylist before the EXPAND
		// intent is sent. PlaylistManagerReceiver later reads the expanded result back through
		// getCurrentPlaylist.
		Radio181760_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager receives resource ids instead of array contents. It also gets the same file
		// name that loadPlaylist and savePlaylist use, so that with SAVE_AFTER_EXPANDING set the
		// expanded list is stored where a later load reads it.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181760_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181760_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181760_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181760_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The refresh spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status, or until onStop.
		startRefreshProgress();
	}

	/**
	 * Set only when a spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu then starts the spinner, and the flag survives recreation through the
	 * instance state.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for playlists the manager
	 * can expand.
	 */
	private boolean refreshNeeded;

	/**
	 * The item whose info is being fetched. Non-null means the getting-info dialog should be busy;
	 * it is saved in the instance state, so a recreated activity restarts the request when that
	 * dialog is prepared again.
	 */
	AudioItem pendingTrackItem;

	/**
	 * If the menu item exists, the action view expands at once and the pending flag is cleared. If
	 * the menu has not been created yet, the request is remembered in refreshInProgress instead.
	 */
	private void startRefreshProgress()
	{
		boolean needPendingProgressRequest = refreshMenuItem == null;

		if (!needPendingProgressRequest)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshInProgress = needPendingProgressRequest;
	}

	/**
	 * Collapses the action view if it exists and always drops a pending request.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

    /**
     * Returning to a visible state re-checks expandable playlists. If the manager reports the list
     * as EXPANDED, it is expanded again; if SAVED, it is reloaded with the one-day age limit. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus playlistStatus = Radio181760_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}

			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(maxPlaylistAgeMillis);
			}
		}
	}

	/**
	 * Inner class so that it can replace the activity's playlist and reach the service. onStart
	 * registers it for the five manager actions; each branch returns after handling its action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionTaken = intent.getAction();

			if ("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionTaken))
			{
				// This is evaluated before the playlist field is replaced, so the isSameAs test
				// compares the service's playlist with the old playlist, not the newly loaded one.
				boolean needUpdateServicePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist always starts with repeat off but keeps the shuffle mode
				// currently in force.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio181760_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio181760.this.playlist = playlist;
					Radio181760.this.playlist.repeatMode = repeatMode;
					Radio181760.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio181760.this.playlist);

					refreshPlaylistView();
					// Publishes the loaded playlist to the manager again and asks it to save to
					// PLAYLIST_FILENAME.
					savePlaylist();

					// The service is switched to the new object only if it held no playlist or the
					// old list. A service busy with another playlist is left alone.
					if (needUpdateServicePlaylist)
					{
						audioService.setPlaylist(Radio181760.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// If the service is paused on this playlist, the time display starts blinking
					// to show the paused state.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}

				return;
			}

			// With no stored playlist, or one that was too old, the list is built again from the
			// resources.
			if ("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionTaken))
			{
				expandPlaylist();
				return;
			}
			
			// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
			// expandPlaylist already asked the manager to save after expanding. The spinner also
			// stops even when no playlist came back.
			if ("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionTaken))
			{
				boolean needUpdateServicePlaylist = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio181760_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio181760.this.playlist = playlist;
					Radio181760.this.playlist.repeatMode = repeatMode;
					Radio181760.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Radio181760.this.playlist);

					refreshPlaylistView();

					if (needUpdateServicePlaylist)
					{
						audioService.setPlaylist(Radio181760.this.playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
				
				return;
			}

			// PLAYLIST_SAVED needs no action. Only the ERROR broadcast reaches the status switch.
			if (!"com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionTaken)
					&& "com.AlteZo.Radio181760.PlaylistManager.broadcast.ERROR".equals(actionTaken))
			{
				String reason = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");

				if (reason != null)
				{
					// The STATUS extra must be the name of a PlaylistStatus constant, because
					// valueOf throws for any other string. Only ERROR_EXPANDING has an effect
					// here: it stops the refresh spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(reason);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist)
	{
		// Does nothing without a service or a playlist. If the service holds a list that differs
		// from the activity's field but isSameAs the passed one, the method carries the current
		// track over: it keeps the service's index while that index still points at the service's
		// current item, otherwise it looks up that item in the new list by identity and then by
		// URI. If the service holds some other list, the method returns and leaves it in place.
		if (audioService != null && playlist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null)
			{
				Playlist.init();

				if (!audioPlaylist.isEqualTo(this.playlist))
				{
					if (!audioPlaylist.isSameAs(playlist))
					{
						return;
					}

					int selection = audioPlaylist.getCurrentIndex();
					if (selection == -1 || !AudioItem.areSame(audioPlaylist.getItem(selection), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							selection = playlist.indexOf(item);
							if (selection == -1)
							{
								selection = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							selection = -1;
						}
					}

					// Only an index that isValidIndex accepts is applied. When the lookups found
					// nothing, selection stays -1 and the new list keeps its own current index.
					if (playlist.isValidIndex(selection))
					{
						playlist.setCurrentIndex(selection);
					}
				}

				// The new playlist copies the service's player state. saveScrollPosition later
				// stores this field under playerState.
				playlist.playerState = audioService.getState();
			}

			// playerType 3 is the value every playback path in this class assigns before handing
			// the service a playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Written by the stream loader's error callback and read by isNewStatus. The field is volatile
	 * so a write on another thread is visible on the UI thread; it is also kept in the instance
	 * state.
	 */
	private volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * A null string never counts as new. Any other string is new unless it equals the last
	 * recorded failure, so a stream whose info failed with error -3 or -1 goes straight to an info
	 * dialog with an empty status instead of being queried again.
	 */
	private boolean isNewStatus(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Values shown in the track info dialog. They are kept in the instance state so that
	 * onPrepareDialog can refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState,
	 * reset to 0 for each new info result, and applied in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Created by onCreateDialog and reused each time the info dialog is prepared or its scroll
	 * position is saved.
	 */
	private View trackInfoView;
	/**
	 * The running info loader. Non-null also means a result is still wanted: the cancel path sets
	 * it to null, and the file-tag callback ignores results that arrive after that.
	 */
	TrackInfoTask pendingTask;

	// Maximum age of a saved playlist before it is reloaded: one day.
	static final long maxPlaylistAgeMillis = 86400000L;

    @Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Rotation of the default display, read in onCreate. It stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * With -1, the icon color comes from the toolbar theme's text color; if that theme attribute
	 * is missing, the previous iconColor stays. The accent color starts equal to the icon color
	 * and is then replaced by the theme's secondary color when the theme exists.
	 */
	private void applyThemeColors(int defaultColor)
	{
		// Icon color
		if (defaultColor == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.iconColor = defaultColor;
			}
		}

		else
		{
			this.iconColor = defaultColor;
		}

		// Accent color
		this.accentColor = this.iconColor;

		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.iconColor);
		}

		ImageView view = null;

		// Playback controls
		view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		// Time display
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		// Stop button
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in a fixed order and shows a long toast at the first failure: no external storage, no
	 * playlist, no item at the index, a live stream, or a ringtone request on a device without
	 * telephony. When every check passes, the work goes to SetRingtoneService with the item, the
	 * playlist folder and the sound type.
	 */
	private void setItemAsSound(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playlist = this.playlist;
		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}

				else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}

				else Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}

			else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}

		else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other type throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		String name = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return name;
	}

	/**
	 * Must stay different from the permission request codes, because onActivityResult recognizes
	 * the write-settings screen's result by this value alone.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Each of these three values serves twice, as a permission request code and as a context menu
	 * group id, so one number identifies the sound type from the menu through to
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Dialog ids for showDialog. They belong to a separate id space from the menu and permission
	 * codes, even though 2 appears in both.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_GETTING_TRACK_INFO = 3;

	/**
	 * Stores the request first, because the grant arrives later in onRequestPermissionsResult,
	 * which reads pendingItemIndex. If the permission is already held, the sound is set at once
	 * and the request is cleared. Otherwise the system request is made, preceded by a confirm
	 * dialog when the platform asks for a rationale.
	 */
	private void handleStoragePermission(int requestType, int index)
	{
		pendingRequestType = requestType;
		pendingItemIndex = index;

		int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog (message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request type becomes the request code, so the
										// permission result is routed to the matching sound type.
										ActivityCompat.requestPermissions(Radio181760.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Refusing or dismissing the dialog drops the stored
										// request, so a later settings result cannot act on it.
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			}

			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}

		else
		{
			switch (requestType)
			{
				case PERMISSION_REQUEST_RINGTONE:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Always asks for confirmation first, then opens the system write-settings screen for the
	 * package. The answer comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, and
	 * there the stored request continues to the storage permission check.
	 */
	private void handleWriteSettingsPermission(int requestType, int index)
	{
		pendingRequestType = requestType;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog (message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.AlteZo"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1; 
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its button argument. Dismissing
	 * with back or a touch outside goes to the cancel listener instead, so callers must clear
	 * pending state in both places.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * resultCode is not consulted; write access is checked again with canWriteSettings. If it was
	 * granted, the stored request continues to the storage step; if not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both stored values must be set; -1 in either one means nothing is left to
				// continue.
				if (pendingRequestType != -1 && pendingItemIndex != -1)
				{
					handleStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults array counts as a refusal. The pending request is cleared for every
	 * code, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Managed dialogs are created once per id and then reused until removeDialog. Their contents
	 * are filled each time in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
			{
				// Inflated without a parent because the alert dialog supplies the container. The
				// view is kept so later steps can fill it and read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);

				dialog = builder
					.setView(trackInfoView)
					.setPositiveButton (android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// OK and cancel both clear showingTrackInfo, so the flag saved
									// in onSaveInstanceState matches the screen.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener (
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
			}

			case DIALOG_AUDIO_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the loader and clears both pending
				// fields. removeDialog discards the dialog, so the next showDialog builds and
				// prepares a fresh one and starts a new fetch.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (pendingTask != null)
								{
									pendingTask.cancel(true);
									pendingTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
								}
							}
						}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. The info dialog is therefore refilled from the trackInfo fields
	 * each time, and the progress dialog starts a new fetch each time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_AUDIO_TRACK_INFO:
			{
				// The dialog is filled only while showingTrackInfo is set. Each optional section
				// (artist, album, year, stream status, description) shows its heading, line and
				// text together when its value is non-empty, and hides all three when it is not.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = null;
					String title = null;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						title = trackInfoTitle;
						// A null or empty title is replaced by the track_has_no_title string
						// rather than left blank.
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					View dividerView = null;
					View lineView = null;

					dividerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dividerView != null) dividerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					dividerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dividerView != null) dividerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					dividerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dividerView != null) dividerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					dividerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (dividerView != null) dividerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					dividerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the view has taken in the
								// new description text; the saved offset is then applied to the
								// filled content.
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
						if (dividerView != null) dividerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_AUDIO_GETTING_TRACK_INFO:
			{
				// Chooses a loader by item kind: live streams use StreamInfoTask, assets use
				// AssetInfoTask, and anything else uses HttpTrackInfoTask. Each path ends by
				// swapping the progress dialog for the info dialog.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A stream not recorded as a failure is queried for its status. One that
						// failed before gets an info dialog with an empty status and no network
						// request.
						if (isNewStatus(item.uri))
						{
							pendingTrackItem = item;

							StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback()
									{
										@Override
										public void onLoaded(ShoutcastStatus status)
										{
											// A successful load clears the pending fields, shows
											// the info, and discards the progress dialog so a
											// later request builds a new one.
											pendingTask = null;
											pendingTrackItem = null;
											showTrackInfo(item, status);

											removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
										}

										// Only error codes -3 and -1 record the reported string in
										// lastBadHtml; other errors leave it as it was.
										@Override
										public void onError(String html, int errorCode)
										{
											if ((errorCode == -3) || (errorCode == -1))
												lastBadHtml = html;
										}
									};

							StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
							return;
						}

						showTrackInfo(item, ShoutcastStatus.empty());
						return;
					}

					pendingTrackItem = item;

					TrackInfoListener callback = new TrackInfoListener()
							{
								@Override
								public void onTrackInfo(TrackInfo info)
								{
									// A null pendingTask means the request was cancelled or
									// already finished, so a late result is dropped.
									if (pendingTask != null)
									{
										pendingTask = null;
										pendingTrackItem = null;

										removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
										// setTrackInfo empties artist, album and year, so the
										// loader's values must be copied after it. A null info
										// leaves those three fields empty.
										setTrackInfo(item, ShoutcastStatus.empty());
										if (info != null)
										{
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_AUDIO_TRACK_INFO);
									}
								}
							};

					// Assets are read through a file descriptor from the app's asset manager,
					// placed under the playlist folder as the comment below describes.
					if (item.isAsset())
					{
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try
						{
							String name = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist's folder when it is set.
							// For example, path "Radio181760" and location
							// "x.mp3" give "Radio181760/x.mp3". A null or empty
							// path uses the location alone.
							String assetName = (path != null && !"".equals(path)) ? path + "/" + name : name;
							// openFd throws IOException when the asset cannot be opened this way.
							// The catch then shows the dialog with only the item's own title and
							// description.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();

							pendingTask = null;
							pendingTrackItem = null;

							// The dialog change is posted, so it runs after onPrepareDialog has
							// returned.
							if (handler != null)
							{
								handler.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											if (item != null)
											{
												showTrackInfo(item, ShoutcastStatus.empty());
											}

											removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
										}
									}
								);
							}
							return;
						}
					}

					// Anything that is neither a live stream nor an asset is read as a URL by
					// HttpTrackInfoTask.
					HttpTrackInfoTask task = new HttpTrackInfoTask(callback);
					pendingTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

				// With no pending item, for example after the request was cancelled, the progress
				// dialog is removed on the next pass of the message loop.
				if (handler != null)
				{
					handler.post
					(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
							}
						}
					);
				}
				break;
			}
		}
	}

	/**
	 * May be called from a loader callback. The pending fields are cleared at once, but the dialog
	 * swap is posted to the handler so that it happens on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
					setTrackInfo(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream status. It always resets
	 * artist, album and year to empty strings and takes the description from the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStatus status)
	{
		String shoutcastInfo;

		// The status is compared by reference with the object that empty() returns, so only a real
		// status result reaches this branch.
		if (status != null && status != ShoutcastStatus.empty())
		{
			String newline = System.getProperty("line.separator");

			// A non-empty song title goes under the item title after a blank line. For example,
			// item title "Station" and song "Band - Song" give "Station", an empty line, then
			// "Band - Song".
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + newline + newline + status.getSongTitle()
					: item.title;

			// Builds five lines: online or offline (any non-zero streamStatus counts as online),
			// current and unique listeners, the peak, the maximum, and the bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(status.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Moves the playlist's current index first, then takes the item from the list adapter. If the
	 * adapter, the item or the service is missing, nothing else happens, but the index has already
	 * moved.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null) item = (AudioItem) adapter.getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play intent carries the row index, and the service plays that track from the
			// playlist it was just given.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
			startService(intent);

			// Look the track title view up again on the next update
			trackTitleView = null;

			// If the connection was lost, the same play intent is used to bind again, and
			// onServiceConnected refreshes the controls when it runs. Otherwise the controls are
			// refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Acts only when the service is playing this activity's playlist, so another list's playback
	 * never overwrites these controls. A null cached title view makes the title reload from the
	 * service's now-playing text.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A getPosition result of -1 means no known position and shows 0:00.
				setTimeText((pos != -1)
						? TimeFormatter.format(pos)
						: "0:00");

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Starts the once-a-second progress loop. progressRunnable keeps reposting
					// itself while the service reports that it is playing.
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayerButtons(audioService.isPlaying());
		}
	}

	/**
	 * Compares the activity's playlist with the service's using isSameAs; this is false when
	 * either side is missing.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlaying = audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * Play and pause are never visible together. Pause shows only while the service is playing
	 * this activity's playlist, so playback of another list leaves play visible.
	 */
	private void updatePlayerButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the seek bar and time once per call and then reposts itself one second later while
	 * playback continues, so the loop ends by itself on pause or stop. It reposts on the seek bar
	 * when one is cached and on the time view when not.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						progressBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						progressBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(this, 1000L);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The text is recorded even when the view cannot be found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the time view up lazily and ignores the call when the layout has no such view.
	 */
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Sets the seek bar to 0 and the time to 0:00. It also looks the seek bar up if onStop dropped
	 * the cached reference.
	 */
	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Besides stopping the timer, this makes the time view visible, because the last tick may have
	 * hidden it.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick toggles the time view between visible and invisible through titleVisible, which
	 * makes the elapsed time blink while paused.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (timeCurrentView != null)
					{
						if (titleVisible)
						{
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						else
						{
							timeCurrentView.setVisibility(View.INVISIBLE);
						}

						titleVisible = !titleVisible;
					}
				}
			}
		);

	/**
	 * Connects the activity to AudioService. After binding it refreshes the controls, reconciles
	 * the two playlists, and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service. Its get() result may be null, and the
			// later checks allow for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}

			// Use the audio service playlist instead, if present
			if (playlist != null && audioService != null)
			{
				// Get a current playlist from the audio service, if playing
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs this one replaces the activity's
				// object, so both share one instance and its current index. A different non-empty
				// list is left playing untouched. An empty or missing one receives the activity's
				// playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
                    if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack index starts that track and also uses up the general
				// autoplay request.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					// Track 0 starts only when the service is stopped, or is paused on some other
					// playlist. A paused session of this same playlist is left for the user to
					// resume.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private CacheSyncTask cacheSyncTask;
	/**
	 * Once connected, points the cache service at the shared cache file and merges in this
	 * screen's default cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME_DEFAULT);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	/**
	 * Resolves the name to a path through the cache service and checks that the file exists on
	 * disk. It returns false when the service is missing or the name is null or empty.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Each command except
	 * shuffle and repeat goes to the service as an intent action it provides.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		Intent startIntent = null;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Play first hands the playlist to the service, then asks it to play the
				// playlist's current index, or 0 when there is no playlist.
				startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
				startIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When this playlist is the one playing, the service changes the track. Otherwise only
			// the list's selection moves and the rows are redrawn, with nothing played.
			if (isPlayingPlaylist())
			{
				startIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous(); // move to previous item

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL); // advance to next item

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two modes, using the precedence in getPlaylistMode to read the
			// current one.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (id == R.id.indicator_repeat)
		{
			// A missing playlist or repeat mode counts as OFF, so the first tap turns on
			// ONE_TRACK.
			Playlist.RepeatMode initialMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode
					: Playlist.RepeatMode.OFF;

			switch (initialMode)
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
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Created before any receiver is registered, because onStart and onStop use it to register
		// and unregister.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio181760_activity_title);

        // Replaces the controls stub with the radio control layout. If inflation returns nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking a new one.
            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Setup the list view

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that changes to the adapter contents do not change the
		// list's own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (playerTheme == -1)
		{
			playerTheme = ThemeResolver.getAppNameResId(this);
		}

        // Restore UI state.

		boolean trackInfoRequested = false;

        // Restores the dialog fields, the status title and the refresh flags. The playlist itself
        // is not restored from the bundle; it comes back through the manager or is rebuilt below.
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

			// A saved pending item means an info fetch was interrupted, and that also counts as a
			// request.
			if (pendingTrackItem != null) trackInfoRequested = true;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

		Intent intent = getIntent();
		boolean fromNotification = false;
        if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is wanted only on a first launch that did not come from a notification.
		// Recreation and notification taps leave playback as it is.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Get cached local playlist, if any; otherwise build the playlist

		if (!Radio181760_PlaylistManager.isLoading(this))
		{
			// A playlist with playlist entries is loaded or expanded by the manager service. Otherwise it is
			// built directly from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio181760_track_types, R.array.Radio181760_track_files);

			// Expandable playlists are loaded from the manager's file. While the info dialog is
			// showing or requested, a maximum age of 0 is passed instead of one day.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? maxPlaylistAgeMillis : 0L);
			}
			else
			{
				// Playlists that cannot be expanded are built directly from the resource arrays,
				// with repeat off and the current shuffle mode, and are shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// The new playlist will adopt the current shuffle mode
				// and we'll leave repeat mode disabled
				expander.key = "Radio181760/radio_playlist_18";
				Playlist.PlaylistExpander initialized = expander.withResources(this, R.array.Radio181760_track_files, R.array.Radio181760_track_titles, R.array.Radio181760_track_descriptions, R.array.Radio181760_track_types);
				initialized.source = Playlist.PlaylistSource.AUTOMATIC;
				initialized.shuffleMode = getPlaylistMode();
				initialized.repeatMode = Playlist.RepeatMode.OFF;

				initialized.ownerClassName = getClass().getName();

				playlist = initialized.build();

				refreshPlaylistView();
			}
		}

		else
		{
			// While the manager is still loading, this instance waits for its broadcast. On a
			// fresh start it still works out whether the refresh action is needed, and a running
			// expansion turns the spinner on.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio181760_track_types, R.array.Radio181760_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio181760_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the icons take the toolbar theme's text color until the palette reports its
		// own.
		applyThemeColors(-1);
	}

    @Override
    public void onPause()
    {
		super.onPause();

		// Stores the list position and playlist state before the activity leaves the foreground.
		saveScrollPosition();

		retainingInstance = false;
	}

    @Override
    public void onResume()
    {
		super.onResume();
	}

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
		super.onRestoreInstanceState(state);
	}

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_STATUS = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saves the dialog fields, pending fetch, refresh flags and status text that onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		
		View view = null;
		// The scroll offset is stored only while the info dialog is showing; otherwise the key is
		// absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

 		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS, statusText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu options)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, options);

		// With sharing in the action bar, the share item is always shown there with its icon.
		// Otherwise the item is removed.
		if (shareInActionBar)
		{
			MenuItem shareItem = options.findItem(R.id.share);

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
		else options.removeItem(R.id.share);

		// The refresh item exists only when refreshNeeded is set. A spinner that was requested
		// before the menu existed is started now that the item is available.
		if (refreshNeeded)
		{
			refreshMenuItem = options.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, options, false);
	}

    @Override
    public void onStart()
    {
		super.onStart();

		// Reads the player type from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.AlteZo.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered with the local broadcast manager once per start
		// and cleared again in onStop. Only broadcasts sent through that app-local manager arrive.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.AlteZo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.AlteZo.Radio181760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.AlteZo.Radio181760.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once if a service is already connected.
		updatePlaybackUi();
	}

	/**
	 * Creates the adapter on first use, or hands the current playlist to the existing adapter,
	 * then scrolls back to the saved position. With a connected service it also runs any pending
	 * autoplay, following the same rules as onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		RecyclerView listView = recyclerView;
		if (listView == null) return;

		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new AudioListAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio181760));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track or a pending autoplay there is nothing to start, and
				// returning here leaves autoPlayPending unchanged.
				if (!autoPlayPending) return;

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

    @Override
    public void onStop()
    {
		super.onStop();

		// Expandable playlists are saved when the screen stops, unless the manager reports that a
		// save is already under way.
		if (playlistExpandable && !Radio181760_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from AudioService
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped, so later calls look them up again through findViewById.
		trackTitleView = null;
		progressBar = null;

		// Also clears any pending spinner request, so a new menu starts without one.
		stopRefreshProgress();
	}

    @Override
    public void onDestroy()
    {
		// Cancels an info fetch still running and drops the service reference, so late callbacks
		// find nothing to act on.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * File name shared by load, save and expand, so all three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio181760_playlist.json";

    /**
     * Asks the manager to load the stored playlist if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources.
     */
    private void loadPlaylist(long maxAge)
    {
		Intent intent = new Intent("com.AlteZo.Radio181760.PlaylistManager.action.LOAD", null,
				this, Radio181760_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Publishes the current playlist to the manager before starting the save, so the SAVE action
	 * has the list this activity holds.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.AlteZo.Radio181760.PlaylistManager.action.SAVE", null,
				this, Radio181760_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio181760_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * The cache service's working file. The second name is this screen's default cache file,
	 * merged in on connection.
	 */
	private final static String CACHE_FILENAME = "audio_cache.dat";
	private final static String CACHE_FILENAME_DEFAULT = "Radio181760_cache.dat";

	/**
	 * Runs in the background to bring the cache service's records in line with the files on disk
	 * and with the service's playback state. It returns whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio181760 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... unused)
		{
			boolean modified = false;
			Playlist playlist = activity.playlist;

			// Without a playlist or a connected cache service nothing is checked, and the task
			// returns false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean enabled = NetworkState.isCacheAllowed();
				boolean connected = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// Sync for this playlist

					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, the current item becomes the empty
					// item, so isCurrent can match only the service's own item on this list.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// Cancellation is checked before each item, so cancelling in onStop ends the
					// loop early.
					for (int index = 0; (index < count) && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);

						if (item != null)
						{
							String location = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.audioCacheService.isCached(location))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

								// A record marked saved stays saved only while caching is allowed
								// and its file exists; otherwise the saved mark is cleared.
								if (cacheItem.saved)
								{
									if (!(enabled && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.audioCacheService.setItemSaved(location, false);
										modified = true;
									}
								}

								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// A finished download becomes saved if caching is allowed and
									// its file exists; otherwise the record drops back to NONE.
									// Either outcome counts as a change.
									if (enabled && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setItemSaved(location, true);
									}
									else activity.audioCacheService.setItemState(location, CacheItem.State.NONE);

									modified = true;
								}

								CacheItem.State cacheState = cacheItem.state;

								// A queued item starts downloading only when downloads are
								// allowed, the item is downloadable and it is not a live stream.
								if (connected && cacheState == CacheItem.State.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}

								else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
										&& (!isSamePlaylist || !isCurrent))
								{
									// A record left in PLAYING or STREAMING for an item that is
									// not the service's current one is marked STOPPED.
									activity.audioCacheService.setItemState(location, CacheItem.State.STOPPED);
									modified = true;
								}
							}

							// The service's current item is then marked STREAMING, PLAYING or
							// PAUSED to match the service. A stopped service leaves the record as
							// the checks above left it.
							if (isSamePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(location, CacheItem.State.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(location, CacheItem.State.PLAYING);
									}

									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(location, CacheItem.State.PAUSED);
									modified = true;
								}
							}
						}
					}
				}

				else
				{
					// Sync but don't check for currently playing item (as there is none)

					int count = activity.playlist.size();

					// Without a service, only the saved and downloaded checks run, since no item
					// can be current.
					for (int index = 0; (index < count) && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);

						if (item != null)
						{
							String location = item.uri;
							if (activity.audioCacheService.isCached(location))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

								if (cacheItem.saved)
								{
									if (!(enabled && activity.isCachedFileAvailable(cacheItem.path)))
									{
										activity.audioCacheService.setItemSaved(location, false);
										modified = true;
									}
								}

								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (enabled && activity.isCachedFileAvailable(cacheItem.path))
									{
										activity.audioCacheService.setItemSaved(location, true);
									}
									else activity.audioCacheService.setItemState(location, CacheItem.State.NONE);

									modified = true;
								}
							}
						}
					}
				}
			}

			return modified;
		}

		/**
		 * Redraws the list only when a record changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean modified = (Boolean)obj;

			if (!isCancelled())
			{
				if (modified && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Context menu group ids. Each entry's item id carries the row position instead, which
	 * onContextItemSelected reads back.
	 */
	private static final int MENU_ID_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;

	private static final int MENU_ID_PLAY_IN_LIST = 14;
	private static final int MENU_ID_PLAY_SHUFFLED = 15;

	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;

	private static final int MENU_ID_RESTART = 18;
	private static final int MENU_ID_EVICT = 19;

	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;

	/**
	 * Adds entries only for a valid row. A missing item gets the generic header and no info entry,
	 * but still gets the sound and share entries allowed by the switches.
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
				menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneAllowed && hasTelephony()) menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(PERMISSION_REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(PERMISSION_REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * The group id selects the action and the item id is the row. Handled groups return true;
     * unknown groups and the -1 item id go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_ID_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Storing the item before showDialog matters, because onPrepareDialog
							// for the progress dialog reads it to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_AUDIO_GETTING_TRACK_INFO);
						}
					}
					break;

				case PERMISSION_REQUEST_RINGTONE:
					if (ringtoneAllowed)
					{
						// Write-settings access is settled first; only after that does
						// handleStoragePermission check storage access and set the sound.
						if (canWriteSettings()) handleStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
						else handleWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
					}
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					if (notificationAllowed)
					{
						if (canWriteSettings()) handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
						else handleWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					}
					break;

				case PERMISSION_REQUEST_ALARM:
					if (alarmAllowed)
					{
						if (canWriteSettings()) handleStoragePermission(PERMISSION_REQUEST_ALARM, index);
						else handleWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
					}
					break;

				case MENU_ID_SHARE:
					if (shareAllowed)
					{
						Intent intent = null;
						AudioItem audioItem = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String who = describeTrack(audioItem);
								// An empty description, or the bare listening_to text with an
								// empty argument, is replaced by the same text naming the app.
								String description = (who.length() == 0 || who.equals(getString(R.string.listening_to, ""))
									? getString(R.string.listening_to, ThemeResolver.getAppName(this, playerTheme))
									: who);

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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

				case MENU_ID_PLAY:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// they do not replace one another.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
									Radio181760_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.AlteZo.extra.TITLE", title);
							}

							// The playlist load intent goes along as a PendingIntent, so the
							// playback side can have the manager reload PLAYLIST_FILENAME.
							Intent loadIntent = Radio181760_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent playIfNeeded = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playIfNeeded != null)
							{
								// With a connected cache service the download is requested
								// directly with the play intent attached. Otherwise the DOWNLOAD
								// action starts the cache service with autoplay on and the same
								// intent as an extra.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playIfNeeded);
								}
								else
								{
									Context context = getApplicationContext();
									Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
											context, AudioCacheService.class);
									intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
									intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playIfNeeded);
									startService(intent);
								}

								getEventAction();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_ID_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A download goes through the connected cache service if there is one,
							// and otherwise through a DOWNLOAD intent with autoplay off.
							if (audioCacheService == null)
							{
								Context context = getApplicationContext();
								Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null,
										context, AudioCacheService.class);
								intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
								startService(intent);
							}

							else
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
					break;

				case MENU_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Both list-play entries play the row through playTrack; the shuffle mode is
				// whatever the playlist already has.
				case MENU_ID_PLAY_IN_LIST:
				case MENU_ID_PLAY_SHUFFLED:
				{
					playTrack(index);
					getEventAction();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_ID_PAUSE:
					// Pause and stop act only on the track the service is currently playing from
					// this playlist.
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_ID_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_ID_RESTART:
				{
					// For the track now playing from this playlist, the service rewinds and the
					// stored progress is reset to 0. For any other row only the stored progress is
					// reset, and only when the cache service is connected. The list is redrawn
					// after either change.
					boolean needsRefresh = false;

					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							audioService.rewind();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}

							needsRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							needsRefresh = true;
						}

						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case MENU_ID_EVICT:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Deletes the cached file through the connected cache service, or
							// through a DELETE intent when it is not connected.
							if (audioCacheService == null)
							{
								Context context = getApplicationContext();
								Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null,
										context, AudioCacheService.class);
								intent.putExtra("com.AlteZo.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							else
							{
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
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

			if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.AlteZo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist()) return;

			if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlayerState constant, because valueOf
				// throws otherwise. After any state change the rows are redrawn.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayerButtons(true);
						stopBlinking();
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayerButtons(false);
						stopBlinking();
						// On stop, the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayerButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayerButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.AlteZo.broadcast.POSITION_CHANGED".equals(action))
			{
				int position = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);

				if (progressBar != null)
				{
					progressBar.setProgress(position);
				}

				setTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");

				// An empty now-playing text shows no_track. A non-empty one is blanked while the
				// service is stopped and the title shows something other than no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED needs no action here. An ERROR broadcast shows its message in the
			// title.
			if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.AlteZo.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

    /**
     * Returns true for handled items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;

		int id = item.getItemId();
        if (id == R.id.refresh)
		{
			saveScrollPosition();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (id == R.id.share)
		{
			String who = "";

			// While the service is active, the share text comes from its now-playing text plus the
			// URI of a remote item. Otherwise it comes from describeTrack for the current playlist
			// item. An empty result is replaced by text naming the app.
			if (audioService != null && audioService.isActive())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					who = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote())
				{
					if (who.length() > 0) who += " ";
					who += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				who = describeTrack(playlist.getCurrentItem());
			}

			String description = (who.length() == 0
				? getString(R.string.listening_to, ThemeResolver.getAppName(this, playerTheme))
				: who);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			// The shuffle items return false, so the superclass still sees them after the mode
			// changes.
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			// Repeat changes from the menu need a playlist; without one the item goes to the
			// superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// This item always answers with the no_current_track toast.
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.stop)
		{
			handled = true;
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the activity's own preferences file.
     */
    private void saveScrollPosition()
    {
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Scrolls to the saved row, or to the top when nothing was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
		return "Radio";
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
		String name = getString(R.string.Radio181760_activity_title);
		return name;
	}

	/**
	 * Reuses one Toast, so rapid shuffle or repeat changes replace the text shown rather than
	 * stacking new toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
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

}
