/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one queued intent at a time, and announces each outcome with a local broadcast.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding queries can read it through any ContextWrapper. The
 * static loadedPlaylist links the actions: a successful load or expansion stores its result there,
 * and expand and save take their input from it. Cancel intents are handled in onStartCommand on
 * the main thread, which sets volatile flags that the worker checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via local broadcasts.
 */
public class Audio552272_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX is a compile-time constant, so getActionPrefix() already returns it while the
     * later static fields are initialized; PREFS_NAME is also derived from it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994730.Audio552272.PlaylistManager.";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String TAG = Audio552272_PlaylistManager.class.getSimpleName();
    /**
     * Drops the trailing dot of the prefix, giving the name of the shared-preferences file that
     * holds the status.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance; loads and expansions store their result
     * here, and EXPAND and SAVE read their input from it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and checked by the worker; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    public Audio552272_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so the file is read however
     * old it is; the 24-hour default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio552272_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        final long maxAge = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING. FileNotFoundException is caught before its parent IOException so that a
     * missing file gets its own status.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeInMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                final long now = System.currentTimeMillis();
                fileStore.open(this, playlistFileName);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    final long ageInMillis = now - fileStore.timestamp;
                    // A max age of zero or less accepts any age; otherwise the timestamp must be
                    // neither in the future nor older than the limit. Example: with a limit of
                    // 86400000 and a file saved 25 hours ago, the age is 90000000, which is over
                    // the limit, so the status is STALE.
                    if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hands the playlist to AudioService as soon as it is read; the broadcast
                        // and the loadedPlaylist update come later, from onHandleIntent.
                        wrapUp(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; otherwise a running or pending load is marked
        // cancelled, and so is a running expansion.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored name is mapped back to the
     * enum with valueOf.
     */
    private static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS_KEY)) {
            final String statusName = settings.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expansion may end
     * in a save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean loading = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status != null) {
            loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
        return loading;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        boolean saving = false;
        final PlaylistStatus status = getStatus(contextWrapper);
        if (status != null) {
            saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
        return saving;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillis);
                    // Any cancel signal wins over the result: a loaded playlist is not broadcast
                    // if the cancel flag, the loader or the expander reports cancellation.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        wrapUp(playlist, playlistFileName);
                    } else {
                        // A null result without cancellation covers missing, stale and unreadable
                        // files; the receiver tells them apart by the status extra.
                        broadcastNotFound(playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String packedPlaylistId = null;
                Playlist playlist = null;
                Resources resources;
                // Takes the shared playlist into a local variable, so the whole expansion works
                // from one source even if loadedPlaylist is replaced meanwhile.
                final Playlist srcPlaylist = loadedPlaylist;
                String destPlaylistFileName = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                if (srcPlaylist != null) {
                    packedPlaylistId = srcPlaylist.id;
                    // Missing resource-id extras default to 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    destPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null destination passes the empty-string check, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(destPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if ((resources = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (expander != null) {
                                // All four arrays go to addTracks together; how their entries pair
                                // up is left to the expander.
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = srcPlaylist.artist;
                                expander.album = srcPlaylist.album;
                                expander.imageUrl = srcPlaylist.imageUrl;
                                expander.genre = srcPlaylist.genre;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation is checked before the result, so a cancelled expansion
                    // is never announced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, packedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, and the broadcast carries its id.
                        AudioService.onPlaylistExpanded(playlist);
                        // The expanded broadcast also replaces loadedPlaylist with the expanded
                        // playlist, so a later save or expand works on it.
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, packedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A save writes whatever loadedPlaylist holds when this intent is reached; a null
                // playlist or a missing name ends in ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Any path that does not save successfully, whether from invalid input or an IOException,
     * falls through to ERROR_SAVING and an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore, so onDestroy and a cancel now see the saving loader rather than
            // any earlier one.
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Every error carries the current status name, so receivers can tell a cancellation from a
     * load, expand or save failure; the file name and id are added only when known.
     */
    private void broadcastError(final String playlistFileName, final String packedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (packedPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, packedPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotFound(final String playlistFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Unlike the other broadcasts, the saved broadcast carries no status extra.
     */
    private void broadcastPlaylistSaved(final String playlistFileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the in-memory copy for broadcasts and persists it for the static queries.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    // persists the status so other components can query it via getStatus()
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * This single-argument form only notifies AudioService; the two-argument form updates
     * loadedPlaylist and broadcasts.
     */
    private void wrapUp(final Playlist playlist) {
        AudioService.onPlaylistLoaded(playlist);
    }

    private void wrapUp(final Playlist playlist, final String playlistFileName) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
