/*
 * Runs a radio screen that lists a playlist's stations in a RecyclerView, drives playback through
 * a bound AudioService and keeps the play, pause, time and title controls in step with it. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Radio181779_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers three receivers, and
 * onStop unbinds, unregisters and saves, so the service fields and receivers are live only between
 * those calls. Long-pressing a row opens a context menu for track info dialogs, ringtone and alarm
 * sounds behind a two-step permission flow, sharing and cache actions. Managed dialogs 2 and 3,
 * the saved instance state and shared preferences carry track info, modes and scroll position
 * across recreation.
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
 * The activity is its own click listener and the adapter's item and context-menu listener, so
 * control buttons, row taps and row long-presses all land in the methods below.
 */
public class Radio181779 extends AndromoActivity implements View
  .OnClickListener, AudioListAdapter.OnItemClickListener,
  AudioListAdapter.OnItemContextMenuListener
{

   private static boolean firstRun = true;

   /**
    * Static, so one helper instance serves every instance of this activity; isParentReachable is
    * its only caller here.
    */
   private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();

   // Instance fields

   private View trackInfoView;

   /**
    * App-local broadcast bus; the three receivers below are registered on it in onStart and
    * removed in onStop, and a null receiver field means it is not registered.
    */
   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy; every use is guarded
    * by a null check because binding is asynchronous.
    */
   private AudioService audioService;

   /**
    * Filled in onCreate from ThemeResolver.getAppNameResId and used to name the app in the
    * fallback "listening to" share text.
    */
   int defaultStationId = -1; // -1 means "Not Initialized"
   private int toolbarColor;
   /**
    * These four flags gate the matching context-menu entries and their handlers; ringtone
    * additionally needs telephony, checked in onCreateItemContextMenu.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   /**
    * When true the share action is pinned to the toolbar with a black icon; when false the item is
    * removed from the menu.
    */
   private boolean shareOnActionBar = true;
   /**
    * True only for a fresh launch not started from the notification; cleared after the first
    * autoplay attempt in onServiceConnected or updateAdapter, whichever has both a playlist and a
    * service first.
    */
   private boolean autoPlayOnStart;
   /**
    * Records a request to show refresh progress made while refreshMenuItem did not exist yet;
    * onCreateOptionsMenu applies it once the item is created, and it is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether the refresh item stays in the options menu; set when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   /**
    * serviceBinding marks a bind in flight and serviceBound a live connection; onStart binds only
    * when both are false.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Holds the last stream url whose status lookup failed with code -3 or -1, so isNewHtml can
    * skip repeating that lookup; volatile because the lookup callback writes it.
    */
   volatile String lastBadHtml;
   /**
    * Last text passed to setTrackTitle; restored in onCreate and compared against the no_track
    * string by the receiver's Stopped and now-playing handling.
    */
   private String statusText;
   /**
    * Item whose info lookup is in progress behind progress dialog 3; non-null in saved state tells
    * onCreate that a lookup was under way.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Row index to start playing once the service and playlist are ready, taken from the
    * "AutoPlayTrack" intent extra; -1 means none.
    */
   private int autoPlayTrack = -1;
   private int displayRotation = -1;

   /** The activity's playlist */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Looked up lazily by onCreate and updatePlayPauseButtons; the pause and play buttons are shown
    * alternately.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Set to null in onStop so the progress code falls back to timeView until resetSeekBar finds it
    * again.
    */
   private SeekBar seekBar;
   private TextView timeView;
   /**
    * Nulled in onStop and playTrack; updateProgress only pushes the service's title when this is
    * null, which is how the title gets refreshed after those calls.
    */
   private TextView trackTitleView;
   /**
    * Toggled on each blinker tick to alternate the time view between visible and invisible.
    */
   private boolean blinkVisible = false;

   /**
    * Null until the menu is created or when refresh was removed; showRefreshMenu then falls back
    * to startProgressWhenReady.
    */
   private MenuItem refreshMenuItem;
   /**
    * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Scroll offset of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied in
    * onPrepareDialog so a recreated dialog opens at the same place.
    */
   int trackInfoScrollY;
   /**
    * ARGB colour used for control icons and text until applyToolbarColor replaces it from the
    * toolbar theme or palette.
    */
   private int textColor = 0xdfffffff;
   private int secondaryColor = 0xdfffffff;
   /**
    * True when the playlist goes through Radio181779_PlaylistManager (load, expand, save) rather
    * than being built in place from resources.
    */
   private boolean playlistExpandable;
   private boolean retainingConfig;
   /**
    * A ringtone request waiting on a permission: code 1 is ringtone, 2 notification sound, 3 alarm
    * sound; both fields are -1 when nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * True while info dialog 2 should be on screen; onPrepareDialog fills the dialog only when this
    * is set.
    */
   boolean showingTrackInfo;
   /**
    * These six strings are the contents of dialog 2; a null or empty value hides the matching row,
    * and all are saved across recreation.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioCacheBinding pendingLoader;
   private CacheSyncTask cacheTask;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Analytics title is the activity's title string resource.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio181779_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   /**
    * Lowercases "Radio" and appends a suffix, so the result is "radio_event".
    */
   private static String getEventName()
   {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * The parent class names come from the activity_000_classes string array resource.
    */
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
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Delegates to the shared static helper with the "material" key.
    */
   @Override
   protected boolean isParentReachable()
   {
      return andromoHelper.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * On connection the activity and service agree on one playlist, then any pending autoplay runs;
    * this is the first point where playTrack can reach the service.
    */
   private final ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder carries a reference to the service; the result can be null, which every use
         // below checks.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;
         // Does nothing unless the service is playing this activity's playlist.
         updateProgress();

         // Check if we should be blinking
         if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlayerState.Paused)
         {
            startBlinking();
         }

         // A playlist is needed here; if it is still loading, updateAdapter performs the same
         // autoplay step when it arrives.
         if (playlist != null && audioService != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's instance so both share one current index; a different
            // playlist is left alone so other playback is not replaced.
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
               // The service has no playlist or an empty one, so this activity's playlist becomes
               // the service's.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Do we want to start playing immediately?
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayOnStart = false;
               return;
            }
            if (autoPlayOnStart)
            {
               // Autoplay never interrupts playback, as in the adapter path.
               if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
               {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      // Only the flag is cleared; audioService keeps its reference, so its null checks do not
      // detect a lost connection.
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * When connected, the cache service is pointed at its data file and the activity's own cache
    * file is merged into it.
    */
   private final ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.loadAndMerge("Radio181779_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // pendingLoader is dropped with the connection.
         cacheBound = false;
         pendingLoader = null;
      }
   };

   /**
    * Each tick flips the time view's visibility, so it blinks while playback is paused;
    * stopBlinking and onStop make it visible again.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Make TextView blink
         if (timeView != null)
         {
            timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Created with the no-argument constructor on the activity's main thread, so posted runnables
    * run there; lookup callbacks use it to touch dialogs and views.
    */
   private final Handler handler = new Handler();

   /**
    * Refreshes position and time once, then reschedules itself every 1000 ms only while the
    * service is playing, so it stops by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // A position of -1 means the service has none to report; the time then reads 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               // seekBar is null after onStop, so the time view alone is updated and carries the
               // rescheduling.
               int position = audioService.getPosition();
               if (position != -1)
               {
                  setTimeText(TimeFormatter.format(position));
               }
               else
               {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  timeView.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   // Overridden Activity methods

   @Override
   protected void setContentView()
   {
      // The layout is audio_main; the radio controls are inflated into its ViewStub in onCreate.
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio181779_activity_title);
      // The stub is swapped to the radio_controls layout; -1 is View.NO_ID, so the inflated root
      // keeps the id its layout gives it.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(-1);

         if (stub.inflate() == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // Each control button is looked up once and wired to this activity's onClick.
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


      // The layout is expected to contain this RecyclerView; it is used without a null check here
      // and in later adapter calls.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Set values
      if (defaultStationId == -1)
      {
         defaultStationId = ThemeResolver.getAppNameResId(this);
      }

      // A null bundle means a fresh start, not a recreation after rotation or process death.
      boolean firstTime = (savedInstanceState == null);
      boolean haveTrackInfo = false;
      if (savedInstanceState != null)
      {
         // we were showing dialog
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The keys read here must match those written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackInfoItem =
            savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item means a lookup was running when state was saved; it affects the
         // playlist age chosen below.
         haveTrackInfo = (pendingTrackInfoItem != null);
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString(
            "TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString(
            "TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts the last title back on screen without waiting for the service.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean(
            "StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean(
            "NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean(
            "PlaylistIsExpandable");
      }

      // Reset first so a missing extra leaves -1.
      autoPlayTrack = -1;
      boolean startedFromNotification = false;
      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", autoPlayTrack);
         startedFromNotification = intent.getBooleanExtra("fromNotification",
            startedFromNotification);
      }
      // For example a rotation gives a non-null bundle and so no autoplay, and a launch from the
      // notification does not restart playback either.
      autoPlayOnStart = firstTime && !startedFromNotification;

      // When the manager is not already loading, decide between the managed playlist and one built
      // directly from resources.
      if (!Radio181779_PlaylistManager.isLoading(this))
      {
         // Expandable is judged from the track types and files arrays.
         boolean playlistExists = Playlist.isExpandable(
            this, R.array.Radio181779_track_types, R.array.Radio181779_track_files);
         playlistExpandable = playlistExists;
         if (playlistExpandable)
         {
            needRefreshAction = true;
            long maxAgeMillis;
            if (showingTrackInfo || haveTrackInfo)
            {
               // Track info is being shown, so don't limit the age.
               maxAgeMillis = 0L;
            }
            else
            {
               // Otherwise, request a new one if the age is older than
               // one day (or none exists).
               maxAgeMillis = 24L * 60L * 60L * 1000L;
            }
            // The load is asynchronous; playlist stays null until PLAYLIST_LOADED arrives or,
            // after PLAYLIST_NOT_LOADED, an expansion finishes. One day is 24 × 60 × 60 × 1000 =
            // 86,400,000 ms.
            loadPlaylistWithAge(maxAgeMillis);
         }
         else
         {
            // The playlist is built in place from the four resource arrays and handed straight to
            // the adapter, so no manager round trip happens.
            Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            expander.key = "Radio181779/radio_playlist_35";
            Playlist.PlaylistExpander loaded = expander
               .withResources(this,
                  R.array.Radio181779_track_files,
                  R.array.Radio181779_track_titles,
                  R.array.Radio181779_track_descriptions,
                  R.array.Radio181779_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle comes from saved preferences; repeat always starts off.
            loaded.shuffleMode = getPlayMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.ownerClassName = getClass().getName();
            playlist = loaded.build();
            updateAdapter();
         }
      }
      else
      {
         // A load is already running, so none is started; the flags are worked out again only on a
         // fresh start, since a recreation restored them from the bundle.
         if (firstTime)
         {
            boolean playlistExists = Playlist.isExpandable(
               this, R.array.Radio181779_track_types, R.array.Radio181779_track_files);
            playlistExpandable = playlistExists;
            needRefreshAction = playlistExpandable;
         }

         // If expansion is in progress the refresh item shows progress now or, when the menu is
         // not built yet, once it is.
         if (Radio181779_PlaylistManager.isExpanding(this))
         {
            showRefreshMenu();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout);

      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 means no palette colour yet, so colours are taken from the toolbar theme.
      applyToolbarColor(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is pinned to the toolbar with a black icon, or removed when
      // shareOnActionBar is false.
      if (shareOnActionBar)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            /* Use black share icon */
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when the playlist is expandable, and a progress request made
      // before the menu existed is applied now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshMenu();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(mi, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A primary of -1 means the palette gave no colour, so the controls' background is left
    * unchanged.
    */
   @Override
   protected void onToolbarSwatchReady(int primary, int secondary)
   {
      if (primary != -1)
      {
         toolbarColor = primary;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColor(secondary);
   }

   /**
    * Chooses the text colour for the controls, derives a highlight colour and tints the play,
    * pause and stop icons and the title and time texts.
    */
   private void applyToolbarColor(int secondary)
   {
      // With no palette colour the text colour comes from the toolbar theme; if that theme
      // attribute is missing (id 0) textColor keeps its current value.
      if (secondary == -1)
      {
         // Toolbar is default color - pick an appropriate text color
         int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            secondary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            textColor = secondary;
         }
      }
      else
      {
         // Use the secondary color returned from Palette
         textColor = secondary;
      }

      // See if we can find a prettier highlight color
      secondaryColor = textColor;
      // The highlight starts equal to the text colour and is replaced by the theme's secondary
      // colour when the toolbar theme exists.
      int windowTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (windowTheme != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryColor(
            ThemeUtils.getThemedContext(this, windowTheme), textColor);
      }

      // SRC_IN keeps each icon's shape and replaces its colour with textColor.
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null)
      {
         playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

      }
      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null)
      {
         pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null)
      {
         trackTitle.setTextColor(textColor);
      }
      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null)
      {
         timeCurrent.setTextColor(textColor);
      }

      ImageView stopImage = (ImageView) findViewById(R.id.stop);
      if (stopImage != null)
      {
         stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The body is empty, so the superclass's handling of this hint does not run.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Writes the keys onCreate reads back; the dialog contents are saved so dialog 2 can be shown
    * again with the same text after recreation.
    */
   @Override
   public void onSaveInstanceState(Bundle state)
   {
      super.onSaveInstanceState(state);
      // Written only while a lookup is pending, so its presence on restore signals that case.
      if (pendingTrackInfoItem != null)
      {
         state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      state.putString("LastBad7Html", lastBadHtml);
      state.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured from the live dialog only while it is shown; otherwise the
      // last stored value is written by nothing and the default 0 is read back.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      state.putString("TrackInfoTitle", trackInfoTitle);
      state.putString("TrackInfoAlbum", trackInfoAlbum);
      state.putString("TrackInfoArtist", trackInfoArtist);
      state.putString("TrackInfoYear", trackInfoYear);
      state.putString("TrackInfoShoutcast", trackInfoShoutcast);
      state.putString("TrackInfoDescription", trackInfoDescription);
      state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      state.putBoolean("NeedRefreshAction", needRefreshAction);
      state.putBoolean("PlaylistIsExpandable", playlistExpandable);
      state.putString("StatusText", statusText);
   }

   /**
    * Managed dialogs: id 2 shows track info, id 3 is the progress shown while info is fetched;
    * onPrepareDialog fills or starts them each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
            // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its child views.
            trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int i)
                     {
                        // Both OK and cancel clear the flag, so a later recreation does not bring
                        // the dialog back.
                        showingTrackInfo = false;
                     }
                  })
               .setOnCancelListener(
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
               .create();
         case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress cancels the running lookup, forgets the pending item and
            // removes the dialog so the next showDialog(3) builds a fresh one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialogInterface)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progress;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Case 2 copies the trackInfo fields into dialog 2; case 3 starts the lookup that will later
    * replace dialog 3 with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
         case 2:
         {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
               return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               // An empty or missing title is replaced by the track_has_no_title string.
               String title = trackInfoTitle;
               if (title == null || title.length() == 0)
               {
                  title = getString(R.string.track_has_no_title);
               }
               titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each field has a heading, a divider line and a text; all three are hidden for a null
            // or empty value and shown otherwise, and the album, year, status and description
            // groups below follow the same pattern.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the dialog is laid out; scrolling
                  // earlier would have no content height to move into.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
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
            break;
         }
         case 3:
         {
            // With no pending item there is nothing to look up, and the progress dialog is removed
            // in a posted runnable, after this show call has returned.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null)
            {
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
               return;
            }

            // Live streams get listener and status figures from their status page; files get their
            // tags read instead.
            if (item.type.isLiveStream())
            {
               // This is a stream
               if (isNewHtml(item.uri))
               {
                  pendingTrackInfoItem = item;
                  StreamInfoTask.LoadCallback callback =
                     new StreamInfoTask.LoadCallback()
                     {
                        @Override
                        public void onLoaded(ShoutcastStatus status)
                        {
                           fetchTrackInfo(item, status);
                        }

                        @Override
                        public void onError(String html, int code)
                        {
                           // Codes -3 and -1 mean the url has no status page; other failures
                           // leave lastBadHtml as it is. onLoaded follows with the empty status
                           // and shows the dialog.
                           if (code == -3 || code == -1)
                           {
                              lastBadHtml = html;
                           }
                        }
                     };

                  // Kept in trackInfoTask so cancelling the progress dialog or onDestroy can stop
                  // it.
                  StreamInfoTask infoTask = new StreamInfoTask(callback);
                  trackInfoTask = infoTask;
                  infoTask.execute(item.uri);
                  return;
               }
               // Skips the status fetch for a url that already failed; the empty status leaves the
               // status row hidden.
               fetchTrackInfo(item, ShoutcastStatus.empty());
               return;
            }

            this.pendingTrackInfoItem = item;

            // One listener serves both the asset and the HTTP lookup; it clears the pending state
            // at once and hands the UI update to the handler.
            TrackInfoListener infoCallback =
               new TrackInfoListener()
               {
                  @Override
                  public void onTrackInfo(final TrackInfo info)
                  {
                     // No tags: the item's own title, and no album, artist or year.
                     final TrackInfo tags = (info != null) ? info : new TrackInfo();
                     final String title = tags.title, album = tags.album, artist = tags.artist, year = tags.year;
                     // Cleared before posting so a cancel arriving now finds no task to cancel.
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;

                     if (handler == null)
                     {
                        return;
                     }
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                           // The tag title wins; without one the item's own title is shown.
                           trackInfoTitle = (title != null ? title : item.title);
                           trackInfoAlbum = album;
                           trackInfoArtist = artist;
                           trackInfoYear = year;
                           // An empty status text hides that row, since files have no stream
                           // status.
                           trackInfoShoutcast = "";
                           trackInfoDescription = item.description;
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
               };

            // Bundled assets are read through an AssetFileDescriptor; for example folder "music"
            // and uri "a.mp3" give "music/a.mp3", and a null or empty folder leaves "a.mp3".
            if (item.isAsset())
            {
               // Asset
               AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
               trackInfoTask = infoTask;
               try
               {
                  String filePath = item.uri;
                  String folder = (playlist != null ? playlist.folder : null);
                  String assetPath = (folder != null && !"".equals(folder) ?
                     folder + "/" + filePath : filePath);
                  // openFd throws an IOException when the asset cannot be opened as a descriptor;
                  // the catch below then shows the dialog with the item's own data.
                  AssetFileDescriptor afd = getAssets().openFd(assetPath);
                  infoTask.execute(afd);
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           // Show what the item itself knows
                           removeDialog(3);
                           setTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(2);
                        }
                     });
                  }
                  return;
               }
            }

            // Remote HTTP file
            HttpTrackInfoTask infoTask = new HttpTrackInfoTask(infoCallback);
            trackInfoTask = infoTask;
            infoTask.execute(item.uri);
            break;
         }
      }
   }

   /**
    * Completes a stream lookup: clears the pending task and item at once, then on the handler
    * thread swaps progress dialog 3 for info dialog 2 filled from the status.
    */
   private void fetchTrackInfo(final AudioItem item, final ShoutcastStatus status)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler == null)
      {
         return;
      }
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            removeDialog(3);
            setTrackInfo(item, status);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(item.uri);
         }
      });
   }

   /**
    * Builds the info dialog's title and status text from a stream status; artist, album and year
    * are cleared so their rows are hidden.
    */
   private void setTrackInfo(AudioItem item, ShoutcastStatus status)
   {
      String shoutcastString;
      // The status is compared by reference with ShoutcastStatus.empty(). For example title
      // "Station" and song "Song" give "Station", two line separators, then "Song"; an empty song
      // title leaves just "Station".
      if (status != null && status != ShoutcastStatus.empty())
      {
         String newline = System.getProperty("line.separator");
         trackInfoTitle =
            (status.getSongTitle().length() > 0 ?
            item.title + newline + newline + status.getSongTitle() : item.title);
         // Five lines joined by the platform line separator: online or offline by a non-zero
         // streamStatus, current and unique listeners, peak, maximum and bitrate.
         shoutcastString = getString(
            status.streamStatus != 0 ?
            R.string.metadata_status_online :
            R.string.metadata_status_offline) + newline +
            getString(
               R.string.metadata_current_listeners,
               status.currentListeners, status.uniqueListeners) + newline +
            getString(
               R.string.metadata_peak_listeners,
               status.peakListeners) + newline +
            getString(
               R.string.metadata_max_listeners,
               status.maxListeners) + newline +
            getString(
               R.string.metadata_bitrate,
               status.bitrate);
      }
      else
      {
         trackInfoTitle = item.title;
         shoutcastString = "";
      }
      trackInfoShoutcast = shoutcastString;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * True when the url differs from the last failed one; a null url gives false. For example with
    * lastBadHtml null every non-null url counts as new.
    */
   private boolean isNewHtml(String url)
   {
      if (url == null)
      {
         return false;
      }
      String lastUrl = this.lastBadHtml;
      return (lastUrl == null || !url.equals(lastUrl));
   }

   /**
    * Handled items set retval; anything unhandled, or a repeat item with no playlist, goes to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean retval = false;
      switch (item.getItemId())
      {
         // Repeat changes need a playlist; shuffle changes below are stored in preferences even
         // without one.
         case com.AlteZo.R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               retval = true;
            }
            break;
         }
         case com.AlteZo.R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               retval = true;
            }
            break;
         }
         case com.AlteZo.R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               retval = true;
            }
            break;
         }
         case com.AlteZo.R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case com.AlteZo.R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // The scroll position is saved first so updateAdapter, after PLAYLIST_EXPANDED arrives,
         // can return the list to the same row.
         case com.AlteZo.R.id.refresh:
         {
            // Refresh playlist
            saveScrollPosition();
            expandPlaylist();
            // Track refresh playlist
            getEventName();
            getActivityTitleForAnalytics();
            retval = true;
            break;
         }
         // Answers with a toast saying there is no current track, whatever is playing.
         case com.AlteZo.R.id.goto_current_track:
            Toast.makeText(this,
               com.AlteZo.R.string.no_current_track,
               Toast.LENGTH_LONG).show();
            retval = true;
            break;
         // Stop is sent as a service intent with the service's own stop action, so the service
         // runs it through its normal command path.
         case com.AlteZo.R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            retval = true;
            break;
         }
         // The share text prefers the service's now-playing text, unless it is the no_track
         // placeholder, plus a remote item's uri; otherwise the playlist's current item; otherwise
         // "listening to" with the app name.
         case com.AlteZo.R.id.share:
         {
            String nowPlaying = "";
            if (audioService != null && audioService.isActive())
            {
               String trackTitle = audioService.getNowPlayingText();
               if (trackTitle != null && trackTitle.length() > 0 &&
                  !trackTitle.equals(getString(com.AlteZo.R.string.no_track)))
               {
                  nowPlaying = getString(com.AlteZo.R.string.listening_to,
                     trackTitle);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote())
               {
                  if (nowPlaying.length() > 0)
                  {
                     nowPlaying = nowPlaying + " ";
                  }
                  nowPlaying = nowPlaying + currentItem.uri;
               }
            }
            else if (playlist != null)
            {
               if (playlist.getCurrentIndex() != -1)
               {
                  nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            if (nowPlaying.length() == 0)
            {
               nowPlaying = getString(R.string.listening_to,
                  ThemeResolver.getAppName(this, defaultStationId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(sendIntent);
            retval = true;
            break;
         }
      }
      return retval || super.onOptionsItemSelected(item);
   }

   /**
    * Binds the player service and registers the receivers; updateProgress then catches up with
    * playback changes that happened while no receiver was listening.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // The two flags stop a second bind while one is live or in flight; the start action and
      // player type ride along on the bind intent.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent ixtn = new Intent(
            "com.AlteZo.audio.action.START", null, this, AudioService.class);
         ixtn.putExtra(
            "com.AlteZo.extra.PLAYER_TYPE", 3);
         bindService(ixtn, playerConnection, Context.BIND_AUTO_CREATE);
      }

      // A null field means not registered; each filter lists the actions the matching receiver
      // handles, with the default category.
      if (audioReceiver == null)
      {
         // Register receiver
         IntentFilter filter = new IntentFilter(
            "com.AlteZo.broadcast.STATE_CHANGED");
         filter.addAction(
            "com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction(
            "com.AlteZo.broadcast.POSITION_CHANGED");
         filter.addAction(
            "com.AlteZo.broadcast.TRACK_CHANGED");
         filter.addAction(
            "com.AlteZo.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         // Register receiver
         IntentFilter filter = new IntentFilter(
            "com.AlteZo.SetRingtoneService.RINGTONE_SET");
         filter.addAction(
            "com.AlteZo.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         // Register receiver
         IntentFilter filter = new IntentFilter(
            "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction(
            "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction(
            "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction(
            "com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction(
            "com.AlteZo.Radio181779.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      updateProgress();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // An expandable playlist is written back through the manager unless a save is already
      // running.
      if (playlistExpandable && !Radio181779_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinds an established or still pending connection. Both flags are reset so onStart binds
      // again.
      if (serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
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

      // The blinker restarts in onServiceConnected when the player is still paused.
      if (blinker != null)
      {
         blinker.stop();
      }
      // Forces the time view visible so a blink cannot leave it hidden while the screen is away.
      if (timeView != null)
      {
         timeView.setVisibility(View.VISIBLE);
      }

      // Clearing these makes updateProgress push the service's title again on the next start and
      // makes the progress code fall back to timeView.
      trackTitleView = null;
      seekBar = null;

      hideRefreshMenu();
   }

   /**
    * Cancels a running lookup so its callback does not post dialogs to a destroyed activity, then
    * drops the service reference.
    */
   @Override
   public void onDestroy()
   {
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code used when opening the system write-settings screen; on return a
      // granted permission resumes the stored ringtone request, otherwise it is dropped.
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
            {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   /**
    * Saves the list's scroll position each time the activity pauses.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveScrollPosition();
      retainingConfig = false;
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * On return to the screen a managed playlist is expanded again if its status is EXPANDED, or
    * reloaded with a one-day age if it is SAVED; any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.refresh();

         // We might need to load or expand
         PlaylistStatus status = Radio181779_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // List was saved, so reload it
            loadPlaylistWithAge(24L * 60L * 60L * 1000L);
         }
      }
   }

   // Overridden Activity Event Handlers

   @Override
   public void onClick(View view)
   {
      // Play, pause and stop go to the service as intents; previous and next go to the service
      // only when it holds this playlist, otherwise they move this playlist's own cursor.
      if (view == null)
      {
         return;
      }

      int id = view.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is pushed before the intent, so the service plays from this list; the
            // track index is the playlist's current index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(
               audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(
               "com.AlteZo.extra.TRACK_INDEX", trackIndex);
            intent.putExtra(
               "com.AlteZo.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(
               audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(
               audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // The service gets the command only when it holds this playlist; otherwise the local
         // cursor moves and the rows are redrawn to show the new current track.
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(
               audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // The service is not playing this playlist, so move within
            // the playlist directly
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this,
               com.AlteZo.R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            Intent intent = new Intent(
               audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            // The service is not playing this playlist, so move within
            // the playlist directly
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this,
               com.AlteZo.R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Toggles between sequential and shuffle, with a short toast confirming the new mode.
         Playlist.ShuffleMode mode = getPlayMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                           getString(com.AlteZo.R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                           getString(com.AlteZo.R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
         // starts from OFF, so the first tap selects ONE_TRACK.
         Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
         switch (mode)
         {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(com.AlteZo.R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(com.AlteZo.R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF,
                             getString(com.AlteZo.R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   // Overridden AudioListAdapter event handlers

   @Override
   public void onItemClick(int position)
   {
      // Negative positions from the adapter are ignored.
      if (position < 0)
      {
         return;
      }
      playTrack(position);

      // Track choose track from playlist
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Invalid positions get no menu at all.
      if (playlist == null || !playlist.isValidIndex(position))
      {
         return;
      }

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // The group id picks the action and the item id carries the row position, which
         // onContextItemSelected reads back; 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
         // share.
         menu.add(6, position, 0,
            com.AlteZo.R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(
            com.AlteZo.R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only when the device reports a phone type.
      if (ringtoneAllowed && isTelephonyAvailable())
      {
         menu.add(1, position, 0,
            com.AlteZo.R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
         menu.add(2, position, 0,
            com.AlteZo.R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
         menu.add(3, position, 0,
            com.AlteZo.R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
         menu.add(4, position, 0,
            com.AlteZo.R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Get the id from the context menu (it should match the index in
      // the adapter)
      int position = item.getItemId();
      // An item id of -1 carries no row position, so the superclass handles it.
      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId())
      {
         // Groups 1 to 3 first need the system write-settings permission; without it the request
         // is remembered and the settings screen is offered, and onActivityResult resumes it.
         case 1:
            // Ringtone
            if (ringtoneAllowed)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(1, position);
               }
               else
               {
                  requestWriteSettingsPermission(1, position);
               }
            }
            break;
         case 2:
            // Notification sound
            if (notificationAllowed)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(2, position);
               }
               else
               {
                  requestWriteSettingsPermission(2, position);
               }
            }
            break;
         case 3:
            // Alarm sound
            if (alarmAllowed)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(3, position);
               }
               else
               {
                  requestWriteSettingsPermission(3, position);
               }
            }
            break;
         // Shares one row's description, falling back to the app name when the row yields no text.
         case 4:
         {
            // Send
            if (shareAllowed)
            {
               Intent sendIntent = null;
               if (playlist == null)
               {
                  Toast.makeText(this,
                     com.AlteZo.R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  String nowPlaying = "";
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     nowPlaying = buildNowPlayingText(audioItem);

                     if (nowPlaying.length() == 0)
                     {
                        nowPlaying =
                           getString(
                              R.string.listening_to,
                              ThemeResolver.getAppName(this, defaultStationId));
                     }

                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                  }
                  else
                  {
                     Toast.makeText(this,
                        com.AlteZo.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }
            break;
         }
         // Only the item is stored here; showDialog(3) leads to onPrepareDialog, which starts the
         // lookup for it.
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  this.pendingTrackInfoItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         case 11:
         {
            // Play and cache
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  // A fresh request code per PendingIntent keeps the play and load intents from
                  // matching and replacing each other.
                  int nonce = IdGenerator.next();
                  Playlist playlist = this.playlist;
                  String caption = audioItem.title;

                  // Create the "play" intent
                  Intent playIntent = new Intent(
                     "com.AlteZo.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra(
                     "com.AlteZo.extra.TRACK_INDEX", position);
                  playIntent.putExtra(
                     "com.AlteZo.extra.PLAYER_TYPE", 3);
                  // The playlist id and the manager's action prefix travel with the play intent
                  // together with the track index.
                  if (playlist != null)
                  {
                     playIntent.putExtra(
                        "com.AlteZo.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra(
                     "com.AlteZo.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio181779_PlaylistManager.getActionPrefix());
                  if (caption != null && !caption.isEmpty())
                  {
                     playIntent.putExtra(
                        "com.AlteZo.extra.TITLE", caption);
                  }

                  // Create the "load playlist" intent
                  Intent loaderIntent = Radio181779_PlaylistManager.createLoadIntent(this,
                     "Radio181779_playlist.json");

                  // Create the "playlist loaded" pending intent
                  playIntent.putExtra(
                     "com.AlteZo.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(
                        this,
                        IdGenerator.next(),
                        loaderIntent,
                        0)); // No flags

                  // Create "play" pending intent
                  PendingIntent playPendingIntent =
                     PendingIntent.getService(
                        this,
                        nonce,
                        playIntent,
                        0); // No flags

                  if (playPendingIntent == null)
                  {
                     Toast.makeText(this,
                        com.AlteZo.R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                     break;
                  }

                  // Send the cache request
                  if (cacheService == null)
                  {
                     Intent intent = new Intent(
                        "com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra(
                        "com.AlteZo.extra.FROM_URI", audioItem.uri);
                     intent.putExtra(
                        "com.AlteZo.extra.AUTOPLAY", true);
                     intent.putExtra(
                        "com.AlteZo.extra.AUTOPLAY_INTENT",
                        playPendingIntent);
                     startService(intent);
                  }
                  else
                  {
                     cacheService.download(audioItem.uri,
                        false, // force refresh
                        true, // autoplay
                        playPendingIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case 12:
            // Cache
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               // Only downloadable items that are not live streams are cached, here without
               // autoplay.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
               {
                  if (cacheService == null)
                  {
                     Intent intent = new Intent(
                        "com.AlteZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra(
                        "com.AlteZo.extra.FROM_URI", audioItem.uri);
                     intent.putExtra(
                        "com.AlteZo.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                  {
                     cacheService.downloadFile(audioItem.uri);
                  }
               }
            }
            break;
         case 13:
            // Cancel download
            if (playlist != null && cacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         case 14:
         case 15:
            // Stream or play
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16:
            // Pause playback of this track
            if (audioService != null && playlist != null)
            {
               // Pause and stop act only when the service holds this playlist and this row is its
               // current track.
               boolean isPlaylistCurrent =
                  playlist.isSameAs(audioService.getPlaylist());
               boolean isPlaying = isPlaylistCurrent && playlist.isCurrentIndex(position);
               if (isPlaying)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(
                     audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17:
         {
            // Stop playback of this track
            if (audioService != null && playlist != null)
            {
               boolean isPlaylistCurrent =
                  playlist.isSameAs(audioService.getPlaylist());
               boolean isPlaying = isPlaylistCurrent && playlist.isCurrentIndex(position);
               if (isPlaying)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  Intent intent = new Intent(
                     audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 18:
         {
            // Stop caching of this track
            boolean doRefresh = false;
            // For the current track the service is rewound; in both cases the row's cache progress
            // is reset to 0 and the rows redrawn, but only with a bound cache service.
            if (audioService != null && playlist != null)
            {
               boolean isPlaylistCurrent =
                  playlist.isSameAs(audioService.getPlaylist());
               boolean isPlaying = isPlaylistCurrent && playlist.isCurrentIndex(position);
               if (isPlaying)
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  audioService.rewind();

                  if (cacheService != null)
                  {
                     cacheService.setProgress2(playlist.getUri(position), 0);
                  }

                  doRefresh = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setProgress2(playlist.getUri(position), 0);
                  doRefresh = true;
               }

               if (doRefresh)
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
         case 19:
         {
            // Delete from cache
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (cacheService == null)
                  {
                     Intent intent = new Intent(
                        "com.AlteZo.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);
                     intent.putExtra(
                        "com.AlteZo.extra.FROM_URI", audioItem.uri);
                     startService(intent);
                  }
                  else
                  {
                     cacheService.deleteCacheFile(audioItem.uri);
                  }
               }
            }
            break;
         }
         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group returns true, even when its conditions were not met and nothing
      // happened.
      return true;
   }

   // Instance Methods

   private String buildNowPlayingText(AudioItem item)
   {
      // For example title "Song", artist "A" and year "1999" give "Song (A, 1999)"; a remote item
      // then adds a space and its uri. With no title the uri alone is used.
      String text = "";
      if (item != null)
      {
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Details follow the title in parentheses in artist, album, year order, with only the
            // present fields and comma separators between them.
            if (hasArtist || hasAlbum || hasYear)
            {
               // Title (artist, album, year)
               String details = title + " (";
               if (hasArtist)
               {
                  details = details + artist;
                  if (hasAlbum)
                  {
                     details = details + ", " + album;
                  }
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  details = details + album;
                  if (hasYear)
                  {
                     details = details + ", " + year;
                  }
               }
               else if (hasYear)
               {
                  details = details + year;
               }
               title = details + ")";
            }
            if (item.isRemote())
            {
               text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else
            {
               text = title;
            }
         }
         else if (item.uri != null && item.uri.length() > 0)
         {
            text = item.uri;
         }
      }
      // A non-empty text is wrapped in the "listening to" string; an empty text stays empty.
      return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
   }

   private void expandPlaylist()
   {
      // A fresh playlist with the same key and modes is registered as the manager's current
      // playlist, then the manager expands it from the resource arrays and saves it to the json
      // file.
      Intent intent = new Intent(
         "com.AlteZo.Radio181779.PlaylistManager.action.EXPAND", null, getApplicationContext(),
         Radio181779_PlaylistManager.class);
      Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      expander.key = "Radio181779/radio_playlist_35";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlayMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio181779_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio181779_track_files);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio181779_track_titles);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio181779_track_descriptions);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio181779_track_types);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
         "Radio181779_playlist.json");
      intent.putExtra("com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      showRefreshMenu();
   }

   private void loadPlaylistWithAge(long maxAgeMillis)
   {
      // Asks the manager to load the saved json file no older than maxAgeMillis; the outcome
      // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent(
         "com.AlteZo.Radio181779.PlaylistManager.action.LOAD", null, this,
         Radio181779_PlaylistManager.class);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
         "Radio181779_playlist.json");
      intent.putExtra("com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   private void playTrack(int position)
   {
      // The playlist cursor moves even if nothing else happens below.
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      // The item comes from the adapter, so nothing plays before updateAdapter has set one up.
      AudioItem item = (adapter != null ?
         (AudioItem) adapter.getItem(position) : null);
      if (item == null)
      {
         return;
      }

      if (audioService != null)
      {
         // The playlist is pushed to the service before the play intent, so the index refers to
         // this list.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra(
            "com.AlteZo.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the title view makes the next updateProgress show the new track's title.
         trackTitleView = null;
         // If the connection is not live the play intent is reused for a new bind; otherwise the
         // controls update now.
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateProgress();
         }
      }
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      int typeFriendlyId;
      // Maps a RingtoneManager type to its display string; any other value throws, and the callers
      // here pass only the three types.
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            typeFriendlyId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeFriendlyId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            typeFriendlyId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(typeFriendlyId);
   }

   private boolean isTelephonyAvailable()
   {
      TelephonyManager phoneManager =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE means no
      // telephony.
      return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Checks external storage, a playlist, a valid item, not a live stream and, for ringtones,
    * telephony; each failure shows a toast, otherwise SetRingtoneService receives the item, folder
    * and type.
    */
   private void setRingtoneOrSound(int trackIndex, int ringtoneType)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = (playlist.isValidIndex(trackIndex) ?
               playlist.getItem(trackIndex) : null);
            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  Toast.makeText(this,
                     getString(
                        com.AlteZo.R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               }
               else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this,
                     com.AlteZo.R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent srintent = new Intent(this, SetRingtoneService.class);
                  srintent.putExtra("com.AlteZo.SetRingtoneService.AUDIO_ITEM", item);
                  srintent.putExtra(
                     "com.AlteZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  srintent.putExtra(
                     "com.AlteZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(srintent);
               }
            }
            else
            {
               Toast.makeText(this,
                  com.AlteZo.R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
               com.AlteZo.R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
            getString(
               com.AlteZo.R.string.unable_to_set_no_external_storage,
               getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The manager reads the playlist from its static current-playlist slot, so it is set before the
    * save intent is sent.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent(
         "com.AlteZo.Radio181779.PlaylistManager.action.SAVE", null, this,
         Radio181779_PlaylistManager.class);
      intent.putExtra("com.AlteZo.PlaylistManager.extra.FILENAME",
         "Radio181779_playlist.json");
      Radio181779_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private boolean canWriteSettings()
   {
      // From API 23 on, the user has to grant the write settings
      // permission explicitly.
      if (Build.VERSION.SDK_INT >= 23)
      {
         // From API 23 on, the write-settings grant is queried each time; earlier versions grant
         // it at install.
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private void requestWriteSettingsPermission(
      final int ringtoneRequestCode, int trackIndex)
   {
      // Stored so onActivityResult can resume the request when the user returns from the settings
      // screen.
      pendingRequestCode = ringtoneRequestCode;
      pendingTrackIndex = trackIndex;

      String message = getString(
         com.AlteZo.R.string.write_settings_permission_request);

      showPermissionDialog(
         message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // Opens the write-settings screen for the com.AlteZo package; the result
                     // returns to onActivityResult with request code 50.
                     intent.setData(Uri.parse("package:com.AlteZo"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  default:
                  {
                     // Negative button and cancel both drop the pending request.
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void setRingtoneWithPermission(
      final int ringtoneRequestCode, int trackIndex)
   {
      // The second gate: storage write permission at runtime; the pending fields stay set while a
      // request is out so onRequestPermissionsResult can use the track index.
      pendingRequestCode = ringtoneRequestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(
         this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED)
      {
         // We do not have permission to write to external storage

         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            final String message = getString(
               com.AlteZo.R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // The result arrives in onRequestPermissionsResult().
                           ActivityCompat.requestPermissions(
                              Radio181779.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        }
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               };

            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               };

            showPermissionDialog(message, listener, cancelListener);
            return;
         }

         // The result arrives in onRequestPermissionsResult().
         ActivityCompat.requestPermissions(
            this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneRequestCode);
         return;
      }

      // We have permission
      switch (ringtoneRequestCode)
      {
         case 1:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      // The pending request is used up on this path.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * A delayed ad load also refills the content ad layout.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentAdLayout);
   }

   private Playlist.ShuffleMode getPlayMode()
   {
      // The stored name wins; valueOf throws if the stored text is not a ShuffleMode name. Without
      // one the mode comes from the playlist, then the service, then SEQUENTIAL.
      String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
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
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private SharedPreferences getPrefs()
   {
      // A private preferences file that holds the shuffle and repeat mode names.
      return getSharedPreferences("com.AlteZo.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Sets the mode on this playlist and on the service's playlist, which may be separate objects,
    * and stores the name so getPlayMode returns it later.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist =
         (audioService != null ? audioService.getPlaylist() : null);
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the next getPlayMode reads the new value.
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * The service is told directly and the name is stored under REPEAT_MODE; a toast follows only
    * for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (msg != null && msg.length() > 0)
      {
         showToast(msg);
      }
   }

   /**
    * One Toast is reused, so quick repeated taps replace its text rather than queue several
    * toasts.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this,
               "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private Toast toast = null;

   private void restoreScrollPosition()
   {
      int firstVisiblePosition = 0;
      // Activity-private preferences; the row index saved by saveScrollPosition is scrolled back
      // into view, or row 0 when none was saved.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         firstVisiblePosition = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(firstVisiblePosition);
         }
      }
   }

   private void saveScrollPosition()
   {
      if (layoutManager == null)
      {
         return;
      }

      // The first fully visible row is stored; -1, when no row is fully visible, is saved as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
      {
         listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", listIndex);
            // The player state name and current track index are stored with it when a playlist
            // exists.
            if (playlist != null)
            {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }

   private boolean isPlayingThisPlaylist()
   {
      // Compares playlists only, not playback state, so this is also true while the service is
      // paused or stopped on this playlist.
      return (audioService != null) && (playlist != null) &&
         playlist.isSameAs(audioService.getPlaylist());
   }

   private void showRefreshMenu()
   {
      // Expands the refresh action view to show progress, or records the request for
      // onCreateOptionsMenu when the item does not exist yet.
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the action view if present and always drops any deferred request.
    */
   private void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   private void updateProgress()
   {
      // Controls reflect the service only while it holds this playlist.
      if (audioService == null || !isPlayingThisPlaylist())
      {
         return;
      }

      if (audioService.isActive())
      {
         // The title is pushed only after the cached view was cleared, so an unchanged screen
         // keeps its text.
         if (trackTitleView == null)
         {
            setTrackTitle(audioService.getNowPlayingText());
         }
         int position = audioService.getPosition();
         setTimeText((position != -1 ? TimeFormatter.format(position) : "0:00"));
         // Starts the once-a-second refresh loop when playing and a time view exists.
         if (audioService.isPlaying() && timeView != null)
         {
            timeView.postDelayed(progressRunnable, 1000L);
         }
      }
      else
      {
         setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * The time view is looked up lazily and the text is dropped when the layout has none.
    */
   private void setTimeText(String text)
   {
      if (timeView == null)
      {
         timeView = (TextView) findViewById(R.id.time_current);
      }
      if (timeView != null)
      {
         timeView.setText(text);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is updated even when no title view exists, so the value is still saved and
      // compared later.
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

   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // A playing service counts as playing here only when it plays this playlist; the play and
      // pause buttons then swap visibility.
      if (isPlaying)
      {
         isPlaying = isPlayingThisPlaylist();
      }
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

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   private void stopBlinking()
   {
      // Needs the time view so it can be made visible again; without it the blinker keeps running.
      if (blinker != null && timeView != null)
      {
         blinker.stop();
         timeView.setVisibility(View.VISIBLE);
      }
   }

   private void resetSeekBar()
   {
      // Resets the seek bar to 0 and the time to 0:00, looking the bar up again if onStop cleared
      // it.
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private boolean isCacheFilePresent(String fileName)
   {
      // True only with a bound cache service, a non-empty name and a file at the path the service
      // gives for it.
      return cacheService != null && fileName != null && fileName.length() > 0
         && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Hands the new playlist to the audio service, keeping the service's
    * current track selected in it.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.init();
            // When the service's playlist equals the activity's current one, the track is not
            // searched for; only the player state is copied below.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               // A different playlist means the service is playing something else, so it is left
               // untouched.
               if (!servicePlaylist.isSameAs(newPlaylist))
               {
                  // Not the same playlist
                  return;
               }

               // Try to sync current track
               int serviceTrack = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if it points at the item the service is
               // actually playing; otherwise the item is found in the new list by identity, then
               // by uri.
               if (serviceTrack == -1 ||
                  !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem()))
               {
                  // Try locating the service track in the new playlist
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     serviceTrack = newPlaylist.indexOf(item);
                     if (serviceTrack == -1)
                     {
                        // Try locating by file name
                        serviceTrack = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else
                  {
                     serviceTrack = -1;
                  }
               }

               // An index of -1 or one beyond the new list leaves its cursor unchanged.
               if (newPlaylist.isValidIndex(serviceTrack))
               {
                  newPlaylist.setCurrentIndex(serviceTrack);
               }
            }

            // The new playlist takes the service's playback state, then replaces the service's
            // playlist.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Background pass reconciling cache records with files on disk and with what the player is
    * doing; the activity field is read without a null check, so it must be set before execute.
    */
   final class CacheSyncTask
      extends AsyncTask<Integer, CacheItem, Boolean>
   {
      Radio181779 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Boolean doInBackground(Integer... nothings)
      {
         boolean dataChanged = false;
         // Nothing to reconcile without a playlist and a bound cache service.
         if (activity.playlist == null || activity.cacheService == null)
         {
            return dataChanged;
         }

         boolean isOnline = NetworkState.isCacheAllowed();
         boolean isAutoLoaded = NetworkState.isDownloadAllowed();

         if (activity.audioService != null)
         {
            boolean isPlaylistCurrent =
               activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // For another playlist, AudioItem.empty() is used so no row matches the player.
            AudioItem compItem = (isPlaylistCurrent ?
               activity.audioService.getCurrentItem() : AudioItem.empty());
            int numTracks = activity.playlist.size();
            // The loop checks cancellation on each row so onStop's cancel ends it early.
            for (int i = 0; i < numTracks && !isCancelled(); i++)
            {
               AudioItem item = activity.playlist.getItem(i);
               if (item != null)
               {
                  String itemKey = item.uri;
                  boolean doesItemMatchPlayerState =
                     item.isSameAs(compItem);
                  if (activity.cacheService.isCached(itemKey))
                  {
                     CacheItem cacheItem =
                        activity.cacheService.getCacheItem(itemKey);
                     if (cacheItem.saved)
                     {
                        // A saved record stays saved only when isCacheAllowed holds and its file
                        // exists; otherwise it is marked unsaved.
                        if (!(isOnline && activity.isCacheFilePresent(cacheItem.path)))
                        {
                           // File on disk has been deleted. Update record
                           activity.cacheService.setItemSaved(itemKey, false);
                           dataChanged = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                     {
                        // A downloaded record becomes saved when its file exists, or returns to
                        // NONE otherwise; either way the rows need redrawing.
                        if (isOnline && activity.isCacheFilePresent(cacheItem.path))
                        {
                           // File has been saved to disk
                           activity.cacheService.setItemSaved(itemKey, true);
                        }
                        else
                        {
                           // File has been deleted. Update record
                           activity.cacheService.setItemState(itemKey, CacheItem.State.NONE);
                        }
                        dataChanged = true;
                     }

                     CacheItem.State itemState =
                        cacheItem.state;
                     // Queued items are downloaded when isDownloadAllowed holds, but only
                     // downloadable items that are not live streams.
                     if (isAutoLoaded &&
                        itemState == CacheItem.State.QUEUED)
                     {
                        // Download it
                        if (item.isDownloadable() &&
                           !item.type.isLiveStream())
                        {
                           activity.cacheService.downloadFile(item.uri);
                        }
                     }
                     else if ((itemState == CacheItem.State.PLAYING ||
                        itemState == CacheItem.State.STREAMING) &&
                        (!isPlaylistCurrent || !doesItemMatchPlayerState))
                     {
                        // This item is not playing
                        activity.cacheService.setItemState(itemKey, CacheItem.State.STOPPED);
                        dataChanged = true;
                     }
                  }

                  // The player's current row gets STREAMING or PLAYING while playing, or PAUSED
                  // while paused.
                  if (isPlaylistCurrent && doesItemMatchPlayerState)
                  {
                     // This item is playing. Start tracking progress
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setItemState(itemKey, CacheItem.State.STREAMING);
                        }
                        else
                        {
                           activity.cacheService.setItemState(itemKey, CacheItem.State.PLAYING);
                        }
                        dataChanged = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        // This item has been paused
                        activity.cacheService.setItemState(itemKey, CacheItem.State.PAUSED);
                        dataChanged = true;
                     }
                  }
               }
            }
         }
         else
         {
            // Without a player only the file reconciliation runs.
            int numTracks = activity.playlist.size();
            for (int i = 0; i < numTracks && !isCancelled(); i++)
            {
               AudioItem item = activity.playlist.getItem(i);
               if (item != null)
               {
                  String itemKey = item.uri;
                  if (activity.cacheService.isCached(itemKey))
                  {
                     CacheItem cacheItem =
                        activity.cacheService.getCacheItem(itemKey);
                     if (cacheItem.saved)
                     {
                        if (!(isOnline && activity.isCacheFilePresent(cacheItem.path)))
                        {
                           // File on disk has been deleted. Update record
                           activity.cacheService.setItemSaved(itemKey, false);
                           dataChanged = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                     {
                        if (isOnline && activity.isCacheFilePresent(cacheItem.path))
                        {
                           // File has been saved to disk
                           activity.cacheService.setItemSaved(itemKey, true);
                        }
                        else
                        {
                           // File has been deleted. Update record
                           activity.cacheService.setItemState(itemKey, CacheItem.State.NONE);
                        }
                        dataChanged = true;
                     }
                  }
               }
            }
         }

         return dataChanged;
      }

      @Override
      protected final void onPostExecute(Boolean dataChanged)
      {
         // Runs on the main thread; the list is redrawn only for a completed pass that changed a
         // record.
         if (!isCancelled() && dataChanged && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Registered in onStart for the ringtone service's success and error actions; it only reads the
    * action.
    */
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
    * Applies player broadcasts to the controls; everything is ignored unless the service holds
    * this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist())
         {
            return;
         }

         if ("com.AlteZo.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString =
               intent.getStringExtra("com.AlteZo.extra.STATE");
            intent.getIntExtra(
               "com.AlteZo.extra.PLAYER_TYPE", 0);
            // The state string is converted with Enum.valueOf, which throws for a null or unknown
            // name.
            AudioService.PlayerState state =
               AudioService.PlayerState.valueOf(stateString);
            switch (state)
            {
               // Paused shows the play button and starts the time blinking.
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               case Playing:
               {
                  updateProgress();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Preparing shows the new title and the pause button and resets progress to zero
               // before playback starts.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               }
               // Stopped resets progress and clears the title unless it already reads no_track.
               case Stopped:
               {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
               default:
                  break;
            }

            // Rows are redrawn after every state change so the list can mark the playing row.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.AlteZo.broadcast.POSITION_CHANGED"
            .equals(action))
         {
            if (seekBar != null)
            {
               // The position comes from the broadcast, 0 when missing; the seek bar is moved only
               // when it is known.
               int position = intent.getIntExtra(
                  "com.AlteZo.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else
            {
               int position = intent.getIntExtra(
                  "com.AlteZo.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.AlteZo.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action))
         {
            String nowPlayingText =
               intent.getStringExtra("com.AlteZo.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track; a real text while stopped, with a real title already
            // showing, is blanked instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null &&
                audioService.getState() == AudioService.PlayerState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if (!"com.AlteZo.broadcast.TRACK_CHANGED".equals(action)
            && "com.AlteZo.broadcast.ERROR".equals(action))
         {
            // The service's error message replaces the title.
            String errorMessage = intent.getStringExtra("com.AlteZo.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives messages from the audio cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Applies the manager's load, expand and error results to the activity's playlist.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // By precedence the test reads: no service, or (service has a playlist and it
            // differs). So with a service and no service playlist the flag stays true.
            boolean isPlaylistCurrent = true;
            if (audioService == null || audioService.getPlaylist() != null
               && !audioService.getPlaylist().isSameAs(playlist))
            {
               isPlaylistCurrent = false;
            }
            // Loaded playlists always start with repeat off and with shuffle from preferences.
            Playlist.RepeatMode repeatMode =
               Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode =
               getPlayMode();
            Playlist newPlaylist = Radio181779_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // The service is synced before the adapter update, and the list is saved straight
               // back through the manager.
               syncServicePlaylist(playlist);

               updateAdapter();
               savePlaylist();

               if (isPlaylistCurrent)
               {
                  // The flag was worked out against the previous playlist, so a service that held
                  // it now gets the new one.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateProgress();

               // Check if we should be blinking
               if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getState() == AudioService.PlayerState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be loaded, so one is expanded from the resource arrays.
            expandPlaylist();
         }
         else if ("com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Set up the playlist info
            boolean isPlaylistCurrent = true;
            if (audioService == null || audioService.getPlaylist() != null
               && !audioService.getPlaylist().isSameAs(playlist))
            {
               isPlaylistCurrent = false;
            }
            Playlist.RepeatMode repeatMode =
               Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode =
               getPlayMode();
            Playlist newPlaylist = Radio181779_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               updateAdapter();

               if (isPlaylistCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Progress is hidden whether or not the manager returned a playlist.
            hideRefreshMenu();
         }
         else if (!"com.AlteZo.Radio181779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.AlteZo.Radio181779.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = intent.getStringExtra("com.AlteZo.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status)
               {
                  case ERROR_EXPANDING:
                     hideRefreshMenu();
                     break;
                  default:
                     // Do nothing
                     break;
               }
            }
         }
      }
   }

   /**
    * Creates the adapter once, with this activity as both listeners, then only swaps its playlist;
    * afterwards the scroll position is restored and any pending autoplay is tried.
    */
   private void updateAdapter()
   {
      RecyclerView listView = recyclerView;
      if (listView == null)
      {
         return;
      }

      if (recyclerView.getAdapter() == null)
      {
         AudioListAdapter adapter =
            new AudioListAdapter(this,
               this, this, playlist, R.layout.audio_list_row_radio181779);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         AudioListAdapter adapter =
            (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      restoreScrollPosition();

      // Can we autoplay the current song?
      if (playlist != null && audioService != null)
      {
         // The same rule as in onServiceConnected: a stopped service, or one paused on another
         // playlist, starts the track; a busy one is left alone.
         if (autoPlayTrack >= 0)
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               // Try to play this track
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayOnStart)
         {
            // Automatically play the first item
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            {
               playTrack(0);
            }
         }
         else return;

         autoPlayOnStart = false;
      }
   }

   @Override
   public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults)
   {
      // Request codes 1 to 3 come from setRingtoneWithPermission; a grant continues with the track
      // stored at request time, and a denial drops it.
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted. Continue.
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted. Continue.
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               // Permission granted. Continue.
               setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode,
               permissions, grantResults);
            break;
      }
      // Any result, handled or passed to the superclass, clears the pending request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }
}
