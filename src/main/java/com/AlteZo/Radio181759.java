/*
 * Drives a radio screen that shows a playlist, plays it through a bound AudioService and mirrors
 * that service's state in the play, pause, stop, title and time controls. onCreate either builds
 * the playlist straight from resource arrays or asks Radio181759_PlaylistManager to load a saved
 * JSON copy. The manager's LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver, which swaps in the new list and reconciles it with the service's list.
 * onStart binds the service and registers the local receivers, and onStop undoes both, so the two
 * must stay paired. The context menu sets tracks as system sounds after permission round-trips
 * that carry their state in pendingRequestCode and pendingTrackType, and shows track details by
 * moving from a progress dialog to an info dialog.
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

/**
 * Audio activity that plays the radio playlist defined in the app's resources.
 */
public class Radio181759 extends AndromoActivity
				implements View.OnClickListener,
							AudioListAdapter.OnItemClickListener,
							AudioListAdapter.OnItemContextMenuListener {
	/**
	 * One static helper is shared by every instance. isParentReachable asks it about the
	 * "material" parent, and the class names it checks come from getParentClassNamesArray.
	 */
	private static AndromoActivity.AndromoHelper parentResolver = new AndromoActivity.AndromoHelper();

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * The screen title string and the fixed type "Radio" are what this screen reports to
     * analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio181759_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

	//region -> Member Variables
    int themeColor = -1;
	private static boolean firstRun = true;
	/**
	 * True when the track resource arrays need the playlist manager to expand them. It decides
	 * between loading and building in onCreate, saving in onStop and reloading in onRestart, and
	 * it survives recreation through the PlaylistIsExpandable key.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It is consumed at most
	 * once, by whichever of the service connection or refreshPlaylistView first sees both a
	 * playlist and a service.
	 */
	private boolean autoPlayOnStart;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// UI
	private String statusText;
    private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Dialogs for audio track
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of dialog 2. They are written before showDialog(2), read
	 * in onPrepareDialog, and saved in onSaveInstanceState so a recreated screen can show the same
	 * details again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose details are being fetched while progress dialog 3 is up. It is non-null only
	 * between a request and its callback, and onCreate uses its restored value to force a fresh
	 * playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The last URI whose details fetch failed. isNewHtml compares against it, so a live stream
	 * that failed once is shown with empty status instead of being fetched again.
	 */
	volatile String lastBadHtml;

	// Indicators
	private int toolbarSwatchColor;
	/**
	 * Starting value only. applyColorTheme replaces both colors with ones taken from the toolbar
	 * theme or the swatch callback.
	 */
	private int toolbarIconColor = -536870913;
	private int toolbarAccentColor = -536870913;

	// Notifications
	private Toast toast = null;

    // Menu and Actions
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the options menu exists.
     * onCreateOptionsMenu starts the animation once refreshMenuItem is found, and the value is
     * kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is set whenever the playlist is
     * expandable, because only then can the manager rebuild the list.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Audio
	private int pendingRequestCode = -1;
	private int pendingTrackType = -1;
	private AudioService audioService;
	/**
	 * serviceBound turns true on connection. bindingInProgress covers the gap before that, so
	 * onStart never binds twice and onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private ServiceConnection audioServiceConnection;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheBinding cacheBinder;
	private CacheSyncTask cacheSyncTask;
	private PlayerType streamMode = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * Toggled by the blinker on each tick, so the time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	// Activity state
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Created when the activity object is built, so it posts onto the thread that constructed the
	 * activity. Track-info callbacks use it to move dialog changes onto that thread.
	 */
	private final Handler mainHandler = new Handler();
	//endregion

	//region -> Member Variable for Playback UI Controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
	//endregion

    public Radio181759() {
        // On connection this first marks the service bound and redraws the controls. It then
        // reconciles playlists: if the service has an empty list, it takes this screen's list; if
        // it holds the same list, this screen adopts the service's instance, so the current index
        // and state are shared; a different non-empty list is left playing.
        audioServiceConnection = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                ServiceBinder audioBinder = (ServiceBinder) binder;
                audioService = (AudioService) audioBinder.serviceReference.get();
                serviceBound = true;

				updatePlaybackUi();

                // If audio is currently paused, kill the blink timer.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        // A paused player on this list should show a steady time, so the blinking
                        // stops here.
                        if (blinker != null) blinker.stop();
                    }
                }

                if (playlist != null && audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						// AudioService has been freshly started, tell it to use our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(audioServicePlaylist)) {
						// AudioService is playing what we asked for
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}

					// Auto-play fires at most once. An explicit index from the launching intent
					// wins over autoPlayOnStart, and both are cleared so refreshPlaylistView does
					// not start playback a second time. As in refreshPlaylistView, track 0 starts
					// only when the service is stopped, or paused on a different list.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayOnStart = false;
					}
					else if (autoPlayOnStart) {
						// Example: the service is paused on another station's list, so track 0 of
						// this list starts. If it is paused on this same list, nothing restarts
						// and the paused track is kept.
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
            }
            public void onServiceDisconnected(ComponentName component) {
                serviceBound = false;
            }
        };

        // When the cache service connects, it is pointed at the shared cache file and this
        // screen's own cache file is merged in. A disconnect clears the bound flag and
        // cacheBinder.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName component, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
                cacheServiceBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio181759_cache.dat");
            }
            public void onServiceDisconnected(ComponentName component) {
                cacheServiceBound = false;
                cacheBinder = null;
            }
        };
    }

    //region -> BlinkTimer
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
    //endregion

    //region -> Progress Updater
	private Runnable progressUpdater = new Runnable(){
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);               // advance Seek bar
						setTimeText(TimeFormatter.format(pos)); // update Time
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// With no seek bar, the delayed repost goes through currentTimeView.
					// setTimeText has just looked that view up, so it is set whenever the time
					// text exists.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos)); // update Time
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
    //endregion

    //region -> TrackInfo Functionality
	private void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					trackInfoShoutcast = "";

					// ShoutcastStatus.empty() is compared by reference. That shared empty value,
					// like null, means there is no stream data, and only the plain item title is
					// shown.
					if (status != null && status != ShoutcastStatus.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (status.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + status.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Any non-zero streamStatus counts as online. The five status lines are
						// joined with the platform line separator.
						String statusText = (status.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

						trackInfoShoutcast = statusText + lineSeparator +
								getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, status.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
    //endregion

    //region -> Permission Dialogs
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request before the dialog shows, because the answer arrives later in
	 * onActivityResult. OK opens the system write-settings screen for this package with request
	 * code 50. Cancel, negative or dismiss clears both pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Permission was granted by the user
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.AlteZo"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// quit, do not proceed without permission
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackType = -1;
					}
				}
		);
	}
    //endregion

    private String describeTrack(AudioItem item) {
        // Example: title "A", artist "B", year "2000", url "u" give "A (B, 2000) u". Without a
        // title, only the url is used. The result is wrapped in the listening_to string, or empty
        // with neither title nor url.
        String trackDescription = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				trackDescription = title;

				// Example: title "A" with only album "C" gives "A (C)". With only year "1999" it
				// gives "A (1999)". Commas appear only between parts that are present.
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = title + " (";

					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					}
					else if (hasYear) {
						trackDescription += year;
					}

					trackDescription += ")";
				}

				// Only remote items get their URI added, and only when the item has a title. A
				// titled local asset is described by its title alone.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}

        // An item with neither a title nor a URI gives "", and callers then fall back to the app
        // name.
        return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
    }

    //region -> Audio Playlist
	private void setTrackAsSound(int requestCode, int trackType) {

		pendingRequestCode = requestCode;
		pendingTrackType = trackType;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(
						message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Permission was granted by the user
										ActivityCompat.requestPermissions(
												Radio181759.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// quit, do not proceed without permission
										pendingRequestCode = -1;
										pendingTrackType = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackType = -1;
							}
						}
				);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// WRITE_EXTERNAL_STORAGE permission has already been granted
			switch (requestCode) {
				// With storage permission already granted, the sound is set at once and both
				// pending values are cleared, since no callback will follow.
				case 1:
					setAsSystemSound(trackType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSystemSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSystemSound(trackType, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON. The max-age value comes from the caller:
	 * onCreate passes 0 while track info is shown or was being fetched, otherwise one day. The
	 * answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		String filename = "Radio181759_playlist.json";

		Intent intent = new Intent("com.AlteZo.Radio181759.PlaylistManager.action.LOAD", null, this, Radio181759_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onItemClick(int item) {
		if (item < 0) {
			return;
		}

		playTrack(item);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the playlist with this screen's key, shuffle mode, repeat OFF and owner class, and
	 * hands it to the manager before the expand request goes out. The intent then carries the four
	 * resource array ids and the JSON filename.
	 */
	private void startPlaylistExpansion() {
		Intent intent = new Intent("com.AlteZo.Radio181759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio181759_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio181759/radio_playlist_32";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio181759_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID", R.array.Radio181759_track_files);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio181759_track_titles);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio181759_track_descriptions);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio181759_track_types);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", "Radio181759_playlist.json");

		// The expand request also asks the manager to save the result, which is why the EXPANDED
		// handler does not call savePlaylist itself.
		intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop
		// stops it.
		startRefreshAnimation();
	}

	@SuppressWarnings("unchecked")
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio181759));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Pending auto-play runs only when both a playlist and a service exist. Both flags are
		// cleared even when the rule below decides not to start, so a later refresh never plays
		// again.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is stopped, or paused on another list, so the requested
				// track starts. A paused track of this same list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			}
			else if (autoPlayOnStart) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist
	private void updateLoadedPlaylist(Playlist loaded) {
		// When the service's list neither equals the current playlist nor is the same list as the
		// loaded one, nothing changes and the service keeps its own list. When the service has no
		// list, the loaded list is still handed over.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					// The service's own index is used while its item matches the service's current
					// item. Otherwise the current item is found in the loaded list, first by item
					// and then by URI. Example: a URI at index 4 in the old list but index 2 in
					// the loaded one makes index 2 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// Copying the player state keeps the loaded list showing the same playing or
				// paused state as the service before the service switches to it.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 3;
		}
	}
    //endregion

    //region -> Preferences

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: the saved PLAYLIST_MODE, then the current playlist, then the service, then
	 * SEQUENTIAL. Enum valueOf throws on a stored name that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getAudioPreferences();
		String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Reads this activity's own preferences, not the audio file. A missing value scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. -1, which comes back when no row is fully visible, is
	 * saved as 0. commit writes synchronously, so the value is stored before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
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
    //endregion

    //region -> Helpers
	private boolean isPlayingCurrentPlaylist() {
		// True when the bound service holds the same list as this screen, by isSameAs, whether it
		// is playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The mode is written to both the local list and the service's list, because they can be
	 * different objects. It is also saved so getPlaylistMode returns it first. A null or empty
	 * message means the change is silent, as the options menu uses it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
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
	 * The service is updated through its own setter, not just its list's field. The mode is saved
	 * under REPEAT_MODE, and the toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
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
	 * One Toast is reused, so quick taps replace its text instead of stacking several toasts.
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
	 * -1 means the color is taken from the toolbar theme's text color. If that theme attribute is
	 * missing, the previous toolbarIconColor is kept. The accent becomes the theme's secondary
	 * color for that icon color, or the icon color itself.
	 */
	private void applyColorTheme(int iconColor) {
		if (iconColor == -1) {
			int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				toolbarIconColor = iconColor;
			}
		}
		else {
			toolbarIconColor = iconColor;
		}

		toolbarAccentColor = toolbarIconColor;
		int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
		}

		// Playback controls
		ImageView imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null) imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null) imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(toolbarIconColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(toolbarIconColor);

		imageButton = (ImageView)findViewById(R.id.stop);
		if (imageButton != null) imageButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
	 * and a ringtone only with telephony. Each failure shows its own long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSystemSound(int selected, int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(selected)) {
				item = playlist.getItem(selected);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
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

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int res = -1;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(res);
	}

	/**
	 * The view is looked up lazily because onCreate does not cache it and onStop never clears it.
	 */
	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is kept for instance state and for the Stopped and now-playing checks, which test
	 * whether a real title is shown.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * True for a non-null value that differs from the last failed URI. Example: lastBadHtml "u1"
	 * gives true for "u2", false for "u1", and false for null.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The current index is set before the service receives the list, so the list already points at
	 * the chosen track. If the adapter has no item there or the service is not bound, it returns
	 * with the index changed but nothing played. recyclerView must already exist, so this runs
	 * only after onCreate.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, Radio181759.this, audioService.getClass());
		intent.putExtra("com.AlteZo.extra.TRACK_INDEX", position);
		startService(intent);

		// updatePlaybackUi sets the title only while trackTitleView is null, so clearing it makes
		// the new track's title show.
		trackTitleView = null;

		// When not bound, the same play intent is used to bind, and the connection callback
		// refreshes the controls once it arrives.
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
    }
	//endregion

    //region -> Ad Stuff & Ad Overrides
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	//endregion

	//region -> Persistent State
	private void savePlaylist() {
		String filename = "Radio181759_playlist.json";

		Intent intent = new Intent("com.AlteZo.Radio181759.PlaylistManager.action.SAVE", null, Radio181759.this, Radio181759_PlaylistManager.class);
		intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME", filename);
		Radio181759_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	//endregion

	//region -> Lifecycle Methods


    @Override
	public void onClick(View v) {
		if (v == null) return;

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio181759.this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
                }

				// Start playing the current track on AudioService
                intent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio181759.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio181759.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// When the service holds this list, previous and next are forwarded to it. Otherwise
			// only the local cursor moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio181759.this, audioService.getClass());
				startService(intent);
			}
			else {
				// Audio service is not playing this list
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio181759.this, audioService.getClass());
				startService(intent);
			}
			else {
				// Audio service is not playing this list
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes. Any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it starts
			// from OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio181759_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep the id set in their own layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeResolver.getAppNameResId(this);
		}

        boolean trackInfoTaskFinished = false;

        if (savedInstanceState != null) {
			// Restore pending track info
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch item means a details request was under way when the screen was
			// destroyed. The flag then forces the playlist load below to use a max age of 0.
			if (pendingTrackInfoItem != null) {
				trackInfoTaskFinished = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		boolean fromNotification = false;

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A rotation or other recreation brings saved state with it, so only a fresh launch
		// auto-plays.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no second request goes out. The
		// screen only sets the refresh flags and shows the animation if an expansion is running.
		if (!Radio181759_PlaylistManager.isLoadingOrExpanding(this)) {
			int trackTypesId = R.array.Radio181759_track_types;
			int trackFilesId = R.array.Radio181759_track_files;

			playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
			if (!playlistExpandable) {
				int titlesId = R.array.Radio181759_track_titles;
				int descriptionsId = R.array.Radio181759_track_descriptions;

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio181759/radio_playlist_32";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, trackFilesId, titlesId, descriptionsId, trackTypesId);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
			else {
				needRefreshAction = true;

				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before it
				// widens to long.
				long maxAge = showingTrackInfo || trackInfoTaskFinished ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio181759_track_types, R.array.Radio181759_track_files);
			}

			if (Radio181759_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 uses theme colors until onToolbarSwatchReady supplies the toolbar text color.
		applyColorTheme(-1);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause so restoreListPosition can bring it back
		// after a refresh or recreation.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onRestart() {
		// Only expandable lists are reconsidered. A manager status of EXPANDED starts a new
		// expansion, SAVED reloads with a one-day limit, and any other status changes nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Radio181759_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			// BIND_AUTO_CREATE creates the service if it is not running. PLAYER_TYPE 3 is the same
			// value this class writes to audioService.playerType.
			Intent intent = new Intent("com.AlteZo.audio.action.START", null, Radio181759.this, AudioService.class);
			intent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field back to null, so repeated starts never register twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.AlteZo.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.AlteZo.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.AlteZo.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.AlteZo.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.AlteZo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.AlteZo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter plmFilter = new IntentFilter("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plmFilter.addAction("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plmFilter.addAction("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plmFilter.addAction("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plmFilter.addAction("com.AlteZo.Radio181759.PlaylistManager.broadcast.ERROR");
			plmFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, plmFilter);
			}
		}

		// Brings the controls up to date with a service that may already be bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio181759_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cleanup

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, matching the bindService call made in
		// onStart or playTrack.
		if (serviceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// Cached views are dropped so the next updatePlaybackUi or state broadcast finds them
		// again and sets the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater super_inflater = getMenuInflater();
        super_inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        }
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(super_inflater, menu, false);
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio181759.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
                break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
                break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
                break;
            case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            case R.id.share:
                String trackDescription = "";
				// An active service supplies its now-playing text, unless it is the no-track
				// string, plus the URI of a remote item. Otherwise the playlist's current track is
				// described. If both give nothing, the text names the app.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
                if (trackDescription.length() == 0) {
					trackDescription = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);

				handled = true;
                break;
			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can restore it after
				// the expanded list arrives.
				saveListPosition();
				startPlaylistExpansion();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isSaveRequired = false;

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Ringtone
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first. setTrackAsSound then checks storage
					// permission, so one tap can lead to two permission screens in a row.
					if (canWriteSettings()) {
						setTrackAsSound(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				// Notification
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				// Alarm
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem chosenItem = playlist.getItem(trackIndex);
						if (chosenItem != null) {
							String trackDescription = describeTrack(chosenItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, ThemeResolver.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);

					if (trackItem != null) {
						pendingTrackInfoItem = trackItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch,
						// whose callback swaps in dialog 2.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					// Only downloadable, non-live items qualify. A play PendingIntent for this
					// index carries the playlist id, manager prefix, title and a load
					// PendingIntent for the default playlist file, so playback can begin once the
					// download ends.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						PendingIntent playPendingIntent = null;

						// Each PendingIntent gets a fresh request code from IdGenerator. Equal
						// intents with the same code would return the existing PendingIntent
						// instead of a new one, so the codes keep each download's intent separate.
						int requestCode = IdGenerator.next();
						String defaultPlaylist = "Radio181759_playlist.json";
						Playlist pl = playlist;
						String title = trackItem.title;

						Intent playIntent = new Intent("com.AlteZo.audio.action.PLAY", null, Radio181759.this, AudioService.class);
						playIntent.putExtra("com.AlteZo.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.AlteZo.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.AlteZo.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX", Radio181759_PlaylistManager.getKeyPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.AlteZo.extra.TITLE", title);
						}

						Intent loadIntent = Radio181759_PlaylistManager.createLoadIntent(Radio181759.this, defaultPlaylist);
						PendingIntent loadPendingIntent = PendingIntent.getService(Radio181759.this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.AlteZo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						playPendingIntent = PendingIntent.getService(Radio181759.this, requestCode, playIntent, 0);

						// With the cache service bound, the download goes to it directly.
						// Otherwise a DOWNLOAD intent carries the same URI and autoplay intent.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.AlteZo.extra.AUTOPLAY", true);
								intent.putExtra("com.AlteZo.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					// Downloads without autoplay, using the same eligibility rule and the same
					// bound-or-intent choice.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.AlteZo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling works only through a bound cache service. There is no intent
				// fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: {
				// Pause and stop act only when the row is the current track of the list the
				// service holds. A row from another list, or another row, is ignored.
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isTrackPlaying = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (isTrackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, Radio181759.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isTrackPlaying = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (isTrackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, Radio181759.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// The current track is rewound in the player, and for any row a bound cache
				// service resets its stored progress to 0. Rows are redrawn only when something
				// changed.
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isTrackPlaying = playingCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (isTrackPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.rewind();
						if (audioCacheService != null) {
							String url = playlist.getUri(trackIndex);
							audioCacheService.setProgress2(url, 0);
						}
						isSaveRequired = true;
					}
					else if (audioCacheService != null) {
						String url = playlist.getUri(trackIndex);
						audioCacheService.setProgress2(url, 0);
						isSaveRequired = true;
					}

					if (isSaveRequired) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

				}
				break;
			}
			case 19: {
				// Deletes the track's cached file, directly or through a DELETE intent when the
				// cache service is not bound.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(trackItem.uri);
						}
						else {
							Intent intent = new Intent("com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.AlteZo.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}
    //endregion

    //region -> Refresh Animation
    private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any remembered request too, so a later menu creation does not start the animation
	 * again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    //endregion

    //region -> Media Controls
	private void updatePlayPauseButtons(boolean shouldPlay) {
		boolean shouldPause = shouldPlay && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
            if (shouldPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            if (shouldPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Does nothing unless the service holds this list. The time text is set from the position, and
	 * when playing the progress updater starts after one second.
	 */
	private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // Set Track Title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
				// Set Time Text
				int dur = audioService.getPosition();
				setTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                if (audioService.isPlaying()) {
					// Refresh Time Bar
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
            } else {
                setTimeText("0:00");
            }
            // Toggle Play/Pause
			updatePlayPauseButtons(audioService.isPlaying());
        }
    }
	//endregion

	//region -> Receivers
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean resumePlayback = false;
			boolean playerPlaying = false;

			if ("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist loaded from internal storage
				playerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio181759_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateLoadedPlaylist(playlist);

					refreshPlaylistView();
					// The freshly loaded list is written back to storage.
					savePlaylist();

					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// A paused player on this list keeps a steady time display, so the blinker
					// stops.
					resumePlayback = audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused;

					if (resumePlayback) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			}
			else if ("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not on internal storage
				startPlaylistExpansion();
			}
			else if ("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playerPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio181759_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateLoadedPlaylist(playlist);

					refreshPlaylistView();

					if (playerPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.AlteZo.Radio181759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist saved to internal storage
			}
			else if ("com.AlteZo.Radio181759.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name. Enum valueOf throws on any other
				// text, and only ERROR_EXPANDING stops the refresh animation.
				String message = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
				if (message == null) return;

				PlaylistStatus status = PlaylistStatus.valueOf(message);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!"com.AlteZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.AlteZo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored while the service holds another list, so one station's playback
	 * never changes another station's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if(!isPlayingCurrentPlaylist()) {
				return;

			}

			if("com.AlteZo.broadcast.STATE_CHANGED".equals(action)) {

				// Enum valueOf throws when the state extra is missing or not a PlayerState name.
				String stateName = intent.getStringExtra("com.AlteZo.extra.STATE");
				intent.getIntExtra("com.AlteZo.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing resets the seek bar and time, shows the pause button and starts
					// the blinking time until Playing or Paused arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update playback UI
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					case Playing:
						// updatePlaybackUi starts the once-per-second progress updater for the new
						// playback.
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					// Stopped resets the seek bar and time and shows the play button. It clears
					// the title unless the no-track text is showing.
					case Stopped:
						// Update Seek bar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Update Time
						setTimeText("0:00");

						// Update Playback UI
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the adapter can show which track is
				// active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.AlteZo.broadcast.POSITION_CHANGED".equals(action)) {

				String dur = "0:00";

				if (seekBar != null) {
					// A missing position extra counts as 0 and shows as 0:00.
					int pos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					dur = TimeFormatter.format(pos);
					setTimeText(dur);
				}
				else {
					int pos = intent.getIntExtra("com.AlteZo.extra.SEEK_POSITION", 0);
					dur = TimeFormatter.format(pos);
					setTimeText(dur);
				}
			}
			else if("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While stopped with a real title showing,
				// the text is blanked, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if("com.AlteZo.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if("com.AlteZo.broadcast.ERROR".equals(action)){
				String message = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
    //endregion

    //region -> Dialogs
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;

		switch(id) {
            case 2:
                // Show track details
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            case 3:
                // Ask user to wait while we get details
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
        	// The dialog view is reused across tracks, so every section is either shown with its
        	// text or hidden with its heading and divider. That stops one track's details from
        	// showing under the next.
        	if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View textHeading = trackInfoView.findViewById(R.id.artist_heading);
				View textLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.album_heading);
				textLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.year_heading);
				textLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				textLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textHeading = trackInfoView.findViewById(R.id.description_heading);
				textLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (textHeading != null) {
						textHeading.setVisibility(View.VISIBLE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out. Otherwise scrollTo could be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				}
				else {
					if (textHeading != null) {
						textHeading.setVisibility(View.GONE);
					}
					if (textLine != null) {
						textLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
        }
		else if (id == 3) {
        	// A live stream gets its stream status fetched, unless its URI is the last failed one,
        	// in which case it shows at once with empty status. Other items have their tags read
        	// from a bundled asset or over HTTP.
        	if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;

        		if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						final String url2 = item.uri;

						pendingTrackInfoItem = item;

						StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastStatus status) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								Radio181759.this.showTrackInfo(item, status);
							}

							@Override
							public void onError(String html, int code) {
								// An error records this URL in lastBadHtml, so the next
								// request for it skips the fetch.
								if (code == -1 || code == -3) {
									lastBadHtml = url2;
								}
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastStatus.empty());
					}

				}
				else {      // Not streaming
        			pendingTrackInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo task) {
							// The fetch state is cleared before the dialogs swap. A null result
							// records the URI as failed and falls back to an empty TrackInfo.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// A failed fetch records the URL, but the dialog is still shown, with
							// no tags.
							if (task == null) {
								lastBadHtml = item.uri;
								task = new TrackInfo();
							}

        					removeDialog(3);

							showingTrackInfo = true;
							trackInfoTitle = task.title;
							trackInfoAlbum = task.album;
							trackInfoArtist = task.artist;
							trackInfoYear = task.year;
							trackInfoDescription = "";
							trackInfoScrollY = 0;

							showDialog(2);
						}
					};


					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							String filepath = "";
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null
							// or empty folder opens "a.mp3".
							if (folder != null && !"".equals(folder)) {
								filepath = folder + "/" + uri;
							}
							else {
								filepath = uri;
							}

							AssetFileDescriptor desc = this.getAssets().openFd(filepath);
							assetTask.execute(new AssetFileDescriptor[]{desc});

						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// progress dialog is removed on the handler's thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
						HttpTrackInfoTask httpTask = new HttpTrackInfoTask(listener);
						trackInfoTask = httpTask;

						httpTask.execute(new String[]{item.uri});
					}
				}
            }
			else {
				// No pending item, as after a restore without one, so the progress dialog is
				// removed instead of spinning.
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
	}
	//endregion

	//region -> Helpers - Devices, API, Permissions, etc.
	private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
		// telephony.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephonyRadiable = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephonyRadiable;
	}

	private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
	//endregion

	//region -> Overrides - Activity + AndromoActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes back from the write-settings screen. If access was granted, the stored
        // request is retried, and setTrackAsSound may then ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackType);
                }
            }
            else {
                // User did not give us permission
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackType = -1;
	}
	//endregion

    //region -> Overrides - Swatch + Theme
	@Override
    @SuppressWarnings("ResourceType")
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarTextColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyColorTheme(toolbarTextColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    //endregion

    //region -> Sync Tasks
	final class CacheSyncTask extends AsyncTask {
		Radio181759 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean updatedProgress = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepFile = NetworkState.isCacheAllowed();
				boolean autoCache = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in, so no row
					// counts as the current item.
					AudioItem trackItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int a = 0; a < size; a++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(a);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(trackItem);

							if (activity.audioCacheService.isCached(uri)) {
								CacheItem.State state;
								CacheItem cache = activity.audioCacheService.getCacheItem(uri);
								if (cache.saved) {
									// fileExists is false whenever caching is not allowed.
									// Example: keepFile false and a saved entry, so the entry's
									// saved flag is cleared even if the file still exists.
									boolean fileExists = keepFile && activity.audioCacheService != null && cache.path != null && cache.path.length() > 0 ? new File(activity.audioCacheService.getFilePath(cache.path)).exists() : false;
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(uri, false);
										updatedProgress = true;
									}
								}
								else if (cache.state == CacheItem.State.DOWNLOADED) {
									// A downloaded but unsaved entry is marked saved when its file
									// exists. Otherwise its state drops to NONE.
									boolean fileExists = keepFile && activity.audioCacheService != null && cache.path != null && cache.path.length() > 0 ? new File(activity.audioCacheService.getFilePath(cache.path)).exists() : false;
									if (fileExists) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									updatedProgress = true;
								}

								state = cache.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (autoCache && state == CacheItem.State.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
									// A leftover PLAYING or STREAMING state on any row other than
									// the service's current track is turned into STOPPED.
									if (!playingCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
										updatedProgress = true;
									}
								}
							}

							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
									}
									updatedProgress = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
									updatedProgress = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the saved and downloaded file checks run.
					int size = activity.playlist.size();
					for (int a = 0; a < size; a++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(a);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cache = activity.audioCacheService.getCacheItem(uri);
								if (cache.saved) {
									boolean fileExists = keepFile && activity.audioCacheService != null && cache.path != null && cache.path.length() > 0 ? new File(activity.audioCacheService.getFilePath(cache.path)).exists() : false;
									if (!fileExists) {
										activity.audioCacheService.setItemSaved(uri, false);
										updatedProgress = true;
									}
								}
								else if (cache.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = keepFile && activity.audioCacheService != null && cache.path != null && cache.path.length() > 0 ? new File(activity.audioCacheService.getFilePath(cache.path)).exists() : false;
									if (fileExists) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									updatedProgress = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return updatedProgress;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object value) {
			// doInBackground always returns a Boolean, so the cast and unboxing hold. A cancelled
			// task skips the redraw.
			Boolean updatedProgress = (Boolean)value;
			if (!isCancelled() && updatedProgress) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
    //endregion
}
