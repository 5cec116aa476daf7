/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast. Its status is mirrored in SharedPreferences so other components can query it
 * through the static isLoading, isSaving and isExpanding helpers without a service instance. LOAD
 * reads a file through a PlaylistLoader with an age check and stores the result in the static
 * currentPlaylist. EXPAND builds a larger playlist from four string-array resources and can then
 * save it, and SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand on the
 * main thread while work runs on the worker, which is why the loader, expander, status and cancel
 * fields are volatile.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552227_PlaylistManager extends IntentService
{
    /**
     * ERROR broadcasts always carry EXTRA_STATUS, plus the filename or playlist id when they are
     * known.
     */
    public static final String ERROR = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the actions and broadcasts. onHandleIntent reads
     * them through literal strings, which must stay equal to these constants.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS";
    private static final String LOAD = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.action.LOAD";
    public static final String PLAYLIST_LOADED = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PREFS = "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 0x5265c00 is 86,400,000 ms, one day. It applies only when a LOAD intent lacks the max-age
     * extra, and createLoadIntent always supplies 0.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 0x5265c00L;
    /**
     * This is static so the loaded or expanded playlist outlives each short-lived service
     * instance; SAVE and EXPAND read it, and getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist;
    /**
     * It holds the last status set by this instance; broadcastError and the NOT_LOADED broadcast
     * send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is set on the main thread by CANCEL and stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;


    /**
     * IntentService needs a no-argument constructor; the string names its worker thread.
     */
    public Audio552227_PlaylistManager()
    {
        super("Audio552227_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio552227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist read the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when open ends the loader, when the source is stale or missing, or when
     * reading fails; status records which case occurred. A max age of zero or less reads
     * regardless of age. Otherwise the source must be no older than maxAgeMillis and not dated in
     * the future. Example: with a 24h limit, a file modified 25h ago gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
        // main thread.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
            try
            {
                long currentTimeMillis = System.currentTimeMillis();
                // If open fails or cancels the loader, the method returns null without
                // changing status.
                loader.open(this, filename);
                if(loader.isCancelled() || loader.isFailed())
                    return null;
                long lastModifiedMillis = loader.timestamp;
                // Age is now minus the loader's timestamp. Example: with the one-day limit, a file
                // modified 2h ago passes, while one modified 25h ago or dated ahead of now does
                // not.
                if(maxAgeMillis <= 0L || (currentTimeMillis - lastModifiedMillis >= 0L) && (currentTimeMillis - lastModifiedMillis <= maxAgeMillis))
                {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    /**
     * The prefix covers the action and broadcast names only, not the extra keys.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.";
    }
    
    /**
     * This replaces the shared playlist that later SAVE and EXPAND requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING at once. Otherwise SAVING is
     * set and the save loader replaces the field, so onDestroy sees a SAVING status and leaves the
     * write running. Success ends in SAVED plus PLAYLIST_SAVED; an IOException ends in
     * ERROR_SAVING plus ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                boolean error = false;
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);                    
                }
                catch(IOException e)
                {
                    error = true;
                    e.printStackTrace();
                }
                if(error)
                {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance, and the persisted copy serves the static query helpers.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if(sp != null)
        {
            android.content.SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read only the persisted status, so they report the last state written even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so callers treat an
        // expansion as both.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The status is stored by enum name, so renaming a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException on an older stored value.
        if(sp != null && sp.contains(PREF_STATUS))
            resultStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return resultStatus;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // broadcastManager is set only here; the framework runs onCreate before any
        // onHandleIntent, which the broadcast helpers rely on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled, so a file write can finish; an active load or
        // expansion is cancelled as the service goes away.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a playlist that did load is
                    // discarded and CANCELLED_LOADING is reported instead.
                    if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static field is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                    // LOADING if open ended the loader early.
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                    
                    return;
                }
                // A null or empty filename skips loading entirely.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and an
            // ERROR that has neither filename nor id.
            if("com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    String targetPlaylistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // This local shadows the static field; later code qualifies the name to write
                    // the static.
                    Playlist currentPlaylist = playlist;
                    // Each of the four extras defaults to 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException unless all four
                    // are supplied.
                    int filesResId = intent.getIntExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which passes this test; savePlaylist then
                    // reports ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion starts stops here without building
                    // anything.
                    if(cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if(currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's metadata before
                                // addTracks receives the resource arrays.
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The main thread may cancel the expander while it builds, and that outcome
                    // overrides any result.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                        return;
                    }
                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the static field is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio552227_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED status and broadcast, so the final
                        // persisted status is SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if("com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever the shared static playlist holds; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is caught here because onHandleIntent handles intents one at a time on the
        // worker, so a queued CANCEL would only run after the current job. The intent is still
        // passed to super and queued, but onHandleIntent ignores it because no branch matches.
        // stopSelf leads to onDestroy, which repeats the cancellation.
        if(intent != null && "com.mivorio.dev842139.app994730.Audio552227.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelRequested = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
