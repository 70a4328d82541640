/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a field and writes it to shared preferences, so the static helpers such as
 * isLoadingOrExpanding can query it from other components. A load checks the file's age and stores
 * the result in the static currentPlaylist. An expand then builds a new playlist from that one
 * plus four string-array resources and can save it afterwards. Cancel intents are handled on the
 * main thread in onStartCommand, where they set flags that the worker checks between steps.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181755_PlaylistManager extends IntentService {

	/**
	 * The fields marked volatile are written on the main thread by onStartCommand and onDestroy
	 * and read on the worker thread by onHandleIntent, or the other way round.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

    public Radio181755_PlaylistManager() {
        super("Radio181755_PlaylistManager");
    }

    /**
     * Static, so it outlives a service instance. Loads, expansions and setCurrentPlaylist write
     * it, and the EXPAND and SAVE actions read it.
     */
    private static Playlist currentPlaylist;

    private final static String
    	EXTRA_FILES_RES_ID = "com.AlteZo.PlaylistManager.extra.FILES_RES_ID",
    	EXTRA_TITLES_RES_ID = "com.AlteZo.PlaylistManager.extra.TITLES_RES_ID",
    	EXTRA_DESCRIPTIONS_RES_ID =	"com.AlteZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    	EXTRA_TRACK_TYPES_RES_ID = "com.AlteZo.PlaylistManager.extra.TRACK_TYPES_RES_ID"
		;

	/**
	 * The max age is always 0 here, which turns off the age check in loadPlaylist, so any file
	 * that loads without error counts as FRESH.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio181755_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long maxAgeMillisecs = 0;
		intent.putExtra(Radio181755_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}	

	/**
	 * Returns the playlist only when the status ends as FRESH. STALE, NOT_FOUND, ERROR_LOADING and
	 * a loader cancel all return null, and onHandleIntent tells these cases apart by the status
	 * field.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On a loader cancel no status is set here, so the caller's LOADING stays; an error
				// sets ERROR_LOADING.
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					// For example, with maxAgeMillisecs at one day (86,400,000) and a file stamped
					// two days ago, difference is 172,800,000, which exceeds the limit, so the
					// result is STALE.
					long difference = currentTime - loader.timestamp;
					boolean fresh = true;
					// A negative difference means a timestamp in the future, which counts as stale
					// only when an age limit is set. With a max age of 0, no branch here changes
					// fresh.
					if (difference < 0 && maxAgeMillisecs > 0) {
						fresh = false;
					} else if (maxAgeMillisecs > 0) {
						if (difference > maxAgeMillisecs) {
							fresh = false;
						}
					}
					if (fresh) {
						// The playlist is taken from the loader only after the freshness check, so
						// a stale file is read but never turned into a Playlist.
						loadedPlaylist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A missing key yields UNKNOWN. A stored name that is not a PlaylistStatus constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

    private final static String PKG_PREFIX = "com.AlteZo.Radio181755.PlaylistManager."; 

    // shared preferences file holding the last status
    private final static String PREFS_FILE = "com.AlteZo.Radio181755.PlaylistManager";
    
	// Actions we can receive that denote what the IntentService should do
	private static final String ACTION_LOAD = PKG_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PKG_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PKG_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PKG_PREFIX + "action.CANCEL";
	
	// broadcasts that we can tell the outside world
	public static String getActionPrefix() {
		return PKG_PREFIX;
	}
	
    private final static String PKG_PREFIX_BROADCAST = "com.AlteZo.Radio181755.PlaylistManager.broadcast."; 
	public static final String BROADCAST_PLAYLIST_LOADED = PKG_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PKG_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PKG_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PKG_PREFIX_BROADCAST + "ERROR";
	
	// extras we will send with the broadcasts
	private static final String EXTRA_STATUS = "com.AlteZo.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.AlteZo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.AlteZo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.AlteZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.AlteZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The field is set before saving, because sendError reads status.name() right after this call.
     * saveStatus makes the same value visible to readStatus callers.
     */
    private void setStatus(final PlaylistStatus s) {
    	status = s;
    	saveStatus("STATUS", s);
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
    	final PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.EXPANDING;
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save still under way is not marked
        // cancelled. savePlaylist sets SAVING before it replaces the loader, which keeps this
        // check in step with it.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * Each intent is handled on the worker thread. The status is set first, so that readers see
     * LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
    	Playlist loadedPlaylist = null;
    	Playlist expandedPlaylist = null;
        if (intent != null) {
            final String action = intent.getAction();
            final Resources resources = getResources();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS * 1);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, before any loader is created.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			sendError(filename, null);
                	return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel can arrive on the main thread while loadPlaylist runs, so the service
                // flag, the loader and any earlier expander are all checked before the result is
                // published.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                	if (loadedPlaylist != null)	{
                        expandedPlaylist = loadedPlaylist;
                		if (expandedPlaylist != null) {
            				final Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			    // The loaded playlist becomes the input that a later ACTION_EXPAND or
            			    // ACTION_SAVE works on.
            			    currentPlaylist = expandedPlaylist;
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            				broadcastManager.sendBroadcast(broadcastIntent);	        				    			
                        }
            	    } else {
                    	final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(broadcastIntent);	        				    			
        			}
            	} else {
            		// On cancel, an error broadcast carrying CANCELLED_LOADING replaces both the
            		// loaded and the not-loaded broadcasts.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			sendError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static field is copied once into a local, so the rest of the expansion uses
            	// one playlist even if setCurrentPlaylist runs meanwhile.
            	final Playlist current = currentPlaylist;
            	final String playlistId = current != null ? current.id : null;
                if (current == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			sendError(null, null);
                	return;
                }
            	// The resource ids default to 0 when missing. Callers must pass all four, because
            	// getStringArray throws Resources.NotFoundException for an id it cannot find.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename forces saving off. A null filename still reads the flag, and
            	// savePlaylist then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = "".equals(filename) ? false :
            					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendError(null, current.id);
            		expandedPlaylist = null;
            		return;
            	} else if (current == null || resources == null) {
                    expandedPlaylist = null;  // safety net, this shouldn't occur
            	} else {
	        		expander = new Playlist.PlaylistExpander(current.id, current.name);
	        		if (expander != null) {
	        			// The four arrays are handed to setTracks in this order: files, titles,
	        			// descriptions, then track types.
	        			final String[] files = resources.getStringArray(filesResId);
	        			final String[] titles = resources.getStringArray(titlesResId);
	        			final String[] descriptions = resources.getStringArray(descriptionsResId);
	        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
	        			// The expansion keeps the current playlist's ptr, source, format and
	        			// weightString.
	        			expander.ptr = current.ptr;
	        			expander.source = current.source;
	        			expander.format = current.format;
	        			expander.weightString = current.weightString;
	        			expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
	        		}
            	}
            	// The expander's own cancel, set from onStartCommand or onDestroy, takes priority
            	// over a built result.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			sendError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the expanded playlist.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		if (expandedPlaylist != null) {
	    				final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
	    				// writes the expanded version.
	    				currentPlaylist = expandedPlaylist;
	    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				broadcastManager.sendBroadcast(broadcastIntent);	        				    			
            		}
            		// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
            		// then SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			sendError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The current playlist may be null here, and savePlaylist turns that into
                // ERROR_SAVING.
                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// not used
            }
        }
    }

    /**
     * Writes through a loader built around the given playlist and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException ends with ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel arriving now marks the save loader.
			// onDestroy skips it, but onStartCommand does not.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
					return;
				}
			}
		}
    }

    /**
     * This runs on the main thread, before super queues the intent, so a cancel can reach a load
     * or expand already running on the worker. The cancel intent is still queued, and it lands in
     * the no-op branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		// The flag is never cleared, so later requests handled by this instance also see
        		// it as cancelled.
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
	private void sendPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);	        				    			
	}
    
	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this. The filename and the playlist id are added only when they are not null.
	 */
	private void sendError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);	        				    			
	}

    private void saveStatus(final String tag, final PlaylistStatus val) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, val.name());
				// commit writes to disk synchronously, so the status is stored before the
				// broadcast that follows is sent.
				editor.commit();
			}
		}
    }

}
