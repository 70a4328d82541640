/*
 * Runs playlist work on an IntentService worker thread: loading a named playlist file, expanding
 * the current playlist with tracks taken from string-array resources, and saving it. Each step
 * records a PlaylistStatus in a volatile field and also in private SharedPreferences. Other
 * components poll that status through readStatus and its helpers, and they learn of outcomes
 * through local broadcasts. The loaded or expanded playlist is kept in a static field, and EXPAND
 * and SAVE work on whatever that field holds, so a LOAD or setCurrentPlaylist must come first.
 * Cancellation arrives through onStartCommand on the main thread and sets state that
 * onHandleIntent checks after the loader or expander returns.
 */
package com.AlteZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio181776_PlaylistManager extends IntentService
{
    private static final String _pfx="com.AlteZo.Radio181776.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so extra keys cannot be built
     * from getPrefix().
     */
    private static final String _extraPfx="com.AlteZo.PlaylistManager.";
    private static final String PREFS_NAME="com.AlteZo.Radio181776.PlaylistManager";
    public static String getPrefix() { return _pfx; }
    public static final String EXTRA_FILES_RES_ID=_extraPfx + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID=_extraPfx + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID=_extraPfx + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID=_extraPfx + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME=_extraPfx + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS=_extraPfx + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING=_extraPfx + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS=_extraPfx + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID=_extraPfx + "extra.PLAYLIST_ID";

    private static final String ACTION_LOAD=_pfx + "action.LOAD";
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. If a LOAD intent lacks this
     * extra, onHandleIntent falls back to one day instead. The caller still has to start the
     * service with the returned intent.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent=new Intent(ACTION_LOAD, null, ctx, Radio181776_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_EXPAND=_pfx + "action.EXPAND";
    private static final String ACTION_SAVE=_pfx + "action.SAVE";
    private static final String ACTION_CANCEL=_pfx + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED=_pfx + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED=_pfx + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=_pfx + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=_pfx + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR=_pfx + "broadcast.ERROR";

    private static final String STATUS="STATUS";

    /**
     * broadcastError reads this field to fill EXTRA_STATUS. The stored preference copy is what
     * readStatus returns to other components.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * The field is static, so it outlives this service instance, which IntentService stops once
     * its queue is empty. It is replaced on each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus s=PlaylistStatus.UNKNOWN;

        android.content.SharedPreferences p=cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS))
            s=PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s=readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus s=readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread. cancelled is set only for a CANCEL intent and is not cleared
     * in this class.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio181776_PlaylistManager()
    {
        super("Radio181776_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Receivers must register with this same LocalBroadcastManager, because local broadcasts
        // never leave the app's process.
        broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        android.content.SharedPreferences p=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null)
        {
            SharedPreferences.Editor e=p.edit();
            if (e != null)
            {
                e.putString(key, value.name());
                e.commit();
            }
        }
    }

    /**
     * Callers set the status before calling broadcastError, because the broadcast copies this
     * field.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status=status;
        putStatus(STATUS, status);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saver created in savePlaylist, so it is left
        // alone. A pending or running expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action=intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING. A null filename also
                // leaves the error broadcast without EXTRA_FILENAME.
                if (filename != null && !"".equals(filename))
                {
                    playlist=loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    playlist=null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel that arrived during the load shows up here, whether through the flag or
                // the loader state. An expander left from an earlier EXPAND on this instance is
                // checked as well.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent i=new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is stored before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist gets this playlist.
                        Radio181776_PlaylistManager.setCurrentPlaylist(playlist);

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // loadPlaylist has already stored NOT_FOUND, STALE or ERROR_LOADING, and
                    // EXTRA_STATUS tells receivers which one applies.
                    Intent i=new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist=getCurrentPlaylist();
                if (playlist != null)
                {
                    String playlistId=playlist.id;

                    Resources resources=null;

                    // Each id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras are required.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean needsSave=!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    Playlist expandedPlaylist=null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null && (resources=getResources()) != null)
                    {
                        // The expander is stored in the field so that onStartCommand or onDestroy
                        // can cancel it while build() runs. Copying ptr, alt, format and
                        // weightString keeps the source playlist's settings on the result.
                        expander=new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String[] files=resources.getStringArray(filesResId);
                            String[] titles=resources.getStringArray(titlesResId);
                            String[] descriptions=resources.getStringArray(descriptionsResId);
                            String[] trackTypes=resources.getStringArray(trackTypesResId);
                            expander.ptr=playlist.ptr;
                            expander.alt=playlist.alt;
                            expander.format=playlist.format;
                            expander.weightString=playlist.weightString;
                            expandedPlaylist=expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // This repeats the cancel check after build(), because a cancel can land while
                    // the tracks are being built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before it replaces the
                        // current one and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent i=new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio181776_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (needsSave)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancelling is handled in onStartCommand.
            if (ACTION_CANCEL.equals(action))
            {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent is still busy with earlier work, so this is the only place where a cancel
        // can reach a running load or expansion. The CANCEL intent is still queued afterwards, and
        // onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled=true;
            if (loader != null)
                loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every failure and records the reason in the status. The time is taken before
     * the load, so load time does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist=null;
        try
        {
            loader=new Playlist.PlaylistLoader();
            if (loader == null)
                return null;
            long now=System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null with the status still LOADING. onHandleIntent sees the
            // cancelled loader and stores CANCELLED_LOADING.
            if (loader.isCancelled())
                return playlist;
            if (loader.hasError())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            long age=now - loader.timestamp;
            // A value of 0 or less turns the check off. With a max age of 86400000 and an age of
            // 90000000, the playlist is STALE. A negative age, meaning a timestamp later than now,
            // also counts as stale.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist=loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i=new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status first. A null filename
     * or playlist id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i=new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field. While the status is SAVING, onDestroy does not cancel
        // this save.
        loader=new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
