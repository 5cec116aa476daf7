/*
 * Runs playlist work one intent at a time on the IntentService worker thread. That work is loading
 * a playlist from a file, expanding the shared current playlist with tracks from four resource
 * string arrays, and saving the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any ContextWrapper. Results go out as local
 * broadcasts, and the error and not-loaded ones carry the status name read at send time, so the
 * status must be set before each broadcast. A cancel intent is acted on in onStartCommand on the
 * main thread, so it can reach a loader or expander while the worker is busy.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio552231_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile so each
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches;
     * nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander of the task in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; each is replaced, not cleared, when a new
     * task starts.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so every instance of the service shares it; expand and save both act on it, so a
     * load or setCurrentPlaylist has to come first.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Actions this service accepts: cancel is acted on in onStartCommand, the others in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions of the local broadcasts that report results back to receivers.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.broadcast.ERROR";

    public Audio552231_PlaylistManager()
    {
        // Names the worker thread that the IntentService creates.
        super("Audio552231_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the file specified.
     *
     * @param context     Context
     * @param filename    the filename
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio552231_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
        // would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A maxAgeMillis of 0 or less accepts any file age. Example: with 86400000 (one day), a file
     * last modified 90000000 ms ago is STALE and null is returned. A modification time in the
     * future also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // Stored in the field rather than a local so a cancel arriving on the main thread can
        // reach this loader during open.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try
            {
                //Load the playlist
                long now = System.currentTimeMillis();
                // The time is taken before open, so the age is measured from when loading began,
                // not from when it finished.
                loader.open( this, filename);

                // On cancel or failure no status is set here, so it stays LOADING as set in
                // onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    //Cancelled or stopped: no playlist is returned
                } else {
                    //Only check the file age if the playlist wasn't cancelled.
                    long ageMillis = now - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) ||
                                               (ageMillis > maxAgeMillis)))  {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after the age check passes, and AudioService
                        // is told before onHandleIntent sends the loaded broadcast.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded( playlist);
                    }
                    
                }
            }
            catch( FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status; this catch must come before the
                // broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null unless the file was read; for stale, missing or unreadable files, the status set
        // above tells which case it was.
        return playlist;
    }

    public static String getPackagePrefix()
    {
        // With its trailing dot removed, this string also names the preferences store used by
        // saveStatus and readStatus.
        return "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code supply the playlist that expand and save act on, without loading a file.
        Audio552231_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING path at the end.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing it in the field replaces any earlier load loader; onDestroy leaves the
            // loader alone while status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save( this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error broadcast below.
                return;
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
            }
        }
        // Reached for invalid input or an IOException from save; the broadcast carries
        // ERROR_SAVING and the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError( filename, null);
    }

    private void setStatus( PlaylistStatus status)
    {
        // Updates the field and the persisted copy together, so in-process checks and the static
        // readers agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved( String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( intent);
    }

    private void saveStatus(String name, PlaylistStatus status)
    {
        // The prefix ends in "PlaylistManager.", so dropping its last character gives the store
        // name "com.mivorio.dev842139.app994730.Audio552231.PlaylistManager".
        SharedPreferences pref = getSharedPreferences(
                getPackagePrefix().substring( 0, getPackagePrefix().length() - 1),
                MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // The enum name is stored so that readStatus can map it back with valueOf.
                editor.putString( name, status.name());
                // commit writes before returning, so a readStatus call made afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError( String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field at send time, so each caller sets the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast( intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so an activity or other context can call this without a
        // reference to the running service.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving; an expand with the save
        // extra does go on to save.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(
                getPackagePrefix().substring( 0, getPackagePrefix().length() - 1),
                MODE_PRIVATE);
        // Without a stored value the result is UNKNOWN; valueOf throws IllegalArgumentException
        // for a string that is not a PlaylistStatus name.
        if ((pref != null) && pref.contains( "STATUS"))
        {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained in onCreate because the service's Context is attached by then but not in the
        // constructor.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; otherwise a pending or running loader is cancelled
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called when a new Intent is dispatched to this Service.
     * In the current implementation, this Service supports the
     * following Actions:
     * "ACTION_LOAD": Loads a playlist from a file.
     * "ACTION_EXPAND": Loads a playlist from a set of resource arrays.
     * "ACTION_SAVE": Saves a playlist to a file.
     *
     * @param intent  Describes the task to be performed.
     * @see           Intent
     */
    @Override
    protected void onHandleIntent( Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order; a cancel intent
        // reaches here only after onStartCommand has handled it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent puts 0, which
                // accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillis);
                    // A cancel can come from the service flag, the loader, or an expander left
                    // from an earlier expand; any of them gives CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())  ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // the broadcast is sent.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast( broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing loaded, for example
                            // STALE when the file was older than maxAgeMillis.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename is reported as an error and no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the shared current playlist; when it is null, the outer
                // else reports ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // Each resource id is 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the extra set and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resource is read, so a cancel that arrived earlier stops
                    // the expand at once.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Built from the current playlist's id and name, and kept in the field
                            // so a cancel from the main thread can reach it.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name);
                            if (expander != null) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] desc = res.getStringArray(descResId);
                                String[] trackType = res.getStringArray(trackTypesResId);

                                // The artist, image, album and genre are carried over so
                                // the expanded playlist keeps them.
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                // build returns the new playlist, which replaces the local
                                // reference but not yet currentPlaylist.
                                playlist = expander.addTracks(files, titles, desc, trackType).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during addTracks or build discards the result, so currentPlaylist
                    // keeps the unexpanded playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        // AudioService is told before currentPlaylist is replaced and the expanded
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded( playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast( broadcastIntent);
                        }

                        // The save comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the filename is missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag covers work that has not yet created a loader or expander; the state
                // change and cancel calls below reach the ones that already exist.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests that the service stop, and the super call below still hands
                // the cancel intent to the worker, where onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
