/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks can read it from any context. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which ACTION_SAVE and
 * ACTION_EXPAND then read, so a playlist has to be loaded or set before either does useful work. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the loader and
 * expander the worker thread may still be using.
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

public class Audio552252_PlaylistManager extends IntentService {
	// Actions
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.action.CANCEL";
    
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // Preferences
    private static final String STATUS = "STATUS";

    // Extras
    private static final String FILENAME = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME";
    /**
     * Each *_RES_ID extra carries the resource ID of a string array that ACTION_EXPAND reads
     * through getStringArray.
     */
    private static final String FILES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also depends on the FILENAME extra of the same intent.
     */
    private static final String SAVE_AFTER_EXPANDING =  "com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or less accepts the stored file whatever its age; when the extra is absent, ACTION_LOAD
     * falls back to one day.
     */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries the name of the status current when an ERROR or PLAYLIST_NOT_LOADED broadcast is
     * sent.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio552252_PlaylistManager() {
        super("Audio552252_PlaylistManager");
    }
    
    /**
     * Builds an explicit ACTION_LOAD intent aimed at this service; its max age of 0 makes
     * loadPlaylist accept the file however old it is, instead of the one-day default used when the
     * extra is missing.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,null,context,Audio552252_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Static, so it outlives each service instance; broadcasts set it just before sending, and
     * receivers fetch the playlist through getCurrentPlaylist since the broadcast carries only its
     * id.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread; broadcastError and broadcastPlaylistNotLoaded send this
     * status's name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader of the current load or save and expander of the current expand, kept in fields so
     * cancellation from the main thread can reach them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and not reset anywhere in this class, so later load or expand intents
     * on the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate; every broadcast method sends through it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Opens the named file with a new loader and returns the playlist only when the loader neither
     * failed nor was cancelled and the file is young enough; otherwise it returns null, with
     * status STALE, NOT_FOUND, ERROR_LOADING, or the LOADING left by onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                final long start = System.currentTimeMillis();
                this.storage.open(this, filename);
                if (!this.storage.isCancelled() && !this.storage.isFailed()) {
                    // Age runs from the loader's timestamp to the start of this call. Example:
                    // maxAge 86,400,000 and a timestamp two hours old give age 7,200,000, so the
                    // playlist is read as FRESH; a timestamp later than start gives a negative
                    // age, which counts as STALE unless maxAge is zero or less.
                    final long age = start - this.storage.timestamp;
                    if (maxAgeMillisecs <= 0L || ((age >= 0L) && (age <= maxAgeMillisecs))) {
                        playlist = this.storage.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException has to be caught before IOException, its superclass, for a
                // missing file to give NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    } 

    /**
     * Writes the playlist through a loader built around it. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Status changes go through here so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS, status);
    }

    /**
     * currentPlaylist is assigned before sending, so a receiver can fetch the playlist named by
     * PLAYLIST_ID through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(FILENAME, filename);
        intent.putExtra(PLAYLIST_ID, playlist.id);

        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_ID, playlist.id);

        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(FILENAME, filename);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The key holds the enum's name so readStatus can turn it back with valueOf; commit() writes
     * before returning.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }    
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it maps the stored name back to
     * the enum, so it reports the last status any instance saved.
     */
    static private PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app994730.Audio552252.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    
        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }    

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;        
    }    

    /**
     * EXPANDING also counts as saving, and an expand does end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }    

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

// Methods from Android
    @Override
    public void onCreate() {
        super.onCreate();
        // Only set here; the platform runs onCreate before any intent reaches onStartCommand or
        // onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy with an earlier intent, so
     * cancellation acts here instead of waiting in the queue. It flags the loader and expander and
     * asks the service to stop; the intent still goes to super, which queues it, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }  

    @Override
    public void onDestroy() {
        // Unless a save is under way, a pending or running loader is marked CANCEL, leaving a save
        // to finish; a pending or running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.storage != null) && (this.storage.isPending() || this.storage.isRunning())) {
                this.storage.state = Playlist.PlaylistLoader.LoadState.CANCEL;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; the load, save and expand branches each set a status first, so
     * isLoading and isSaving reflect work in progress, and each ends in a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // The default is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms; buildLoadIntent
                // supplies 0.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 * 1);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a playlist read just before a
                    // CANCEL arrived is reported as CANCELLED_LOADING instead of loaded.
                    if (this.cancelled || ((this.storage != null) && this.storage.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        this.broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename is reported as an error without any load
                    // attempt.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME);
                // Saves whichever playlist is current at this moment; if none is, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                this.setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so every later step uses the same base even if currentPlaylist
                // is replaced meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    
                    // Resource IDs of the string arrays that describe the tracks.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING to be true and the filename not empty; a
                    // null filename still passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point stops the expand before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the base id and name, then its artist, genre,
                            // album and image URL, and builds the tracks from the four string
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.artist = basePlaylist.artist;
                                this.expander.genre = basePlaylist.genre;
                                this.expander.album = basePlaylist.album;
                                this.expander.imageUrl = basePlaylist.imageUrl;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is tested before the result, so an expander cancelled mid-build
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // The expanded playlist also reaches listeners through the broadcast and
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            this.broadcastPlaylistExpanded(playlist);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no current playlist to expand from, the error carries neither filename
                    // nor id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the prefix shared by the action and broadcast names above, but not by the extra
     * names.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev842139.app994730.Audio552252.PlaylistManager.";
    }
}
