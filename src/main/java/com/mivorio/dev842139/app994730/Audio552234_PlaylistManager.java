/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every stage writes a PlaylistStatus both to a
 * field and to SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read progress from any context. The static currentPlaylist is the shared hand-off: a successful
 * load or expand replaces it, and EXPAND and SAVE read it, so one of those must come first. A
 * CANCEL intent is acted on in onStartCommand on the main thread, setting volatile flags that the
 * worker checks after loading or expanding.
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
 * An {@link IntentService} sub-class for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio552234_PlaylistManager extends IntentService {
    // Constants.
    // Intent actions.
    private static final String ACTION_BASE = "com.mivorio.dev842139.app994730";
    /**
     * Action and broadcast names share this prefix, and getActionPrefix returns it; extras use
     * PREFIX instead, which lacks the ".Audio552234" segment.
     */
    private static final String ACTION_APP_PREFIX = ACTION_BASE + ".Audio552234" + ".PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_APP_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_APP_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_APP_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_APP_PREFIX + "action.SAVE";
    // Shared preferences.
    private static final String PREFS_NAME = ACTION_BASE + ".Audio552234" + ".PlaylistManager";
    /**
     * Key under PREFS_NAME holding the enum constant's name() string; readStatus turns it back
     * with valueOf.
     */
    private static final String STATUS = "STATUS";
    // Intent extras.
    private static final String PREFIX = ACTION_BASE + ".PlaylistManager";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    // Broadcasts.
    private static final String BROADCAST_PREFIX = ACTION_APP_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * 24 * 3600 is computed as an int (86,400), then multiplied by 1000L to give the long
     * 86,400,000.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 3600 * 1000L;
    private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECONDS_PER_DAY;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so its value is shared across service instances and with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio552234_PlaylistManager() {
        super("Audio552234_PlaylistManager");
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts and the onDestroy check; the saved copy is what
     * readStatus returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Saves a status or preference setting to SharedPreferences.
     */
    private void saveStatus(final String name, final PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it in onHandleIntent is sent.
                editor.commit();
            }
        }
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as in isLoading and isExpanding.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Retrieves a status value from SharedPreferences.
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        final String name = STATUS;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Read the status.
        if (prefs != null && prefs.contains(name)) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(name,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name in EXTRA_STATUS lets receivers tell which stage failed; filename and
     * playlist id are attached only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loading and wins over the result, so even a
                    // loaded playlist is not broadcast and currentPlaylist is not replaced.
                    if (cancelled || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // loadPlaylist returns null for a stale, missing or unreadable file, or
                        // when the loader is cancelled or failed; the status it set travels in
                        // EXTRA_STATUS.
                        if (playlist == null) {
                            // The playlist was not loaded. Broadcast the result.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            // The playlist was loaded. Broadcast the result.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once so a setCurrentPlaylist call during expansion does not change the
                // playlist being expanded.
                final Playlist basicPlaylist = currentPlaylist;
                if (basicPlaylist != null) {
                    final String playlistId = basicPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, so saveAfterExpanding can be true with a
                    // null name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final Resources resources;
                    Playlist playlist = null;
                    // Cancellation before any work returns at once with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basicPlaylist.id);
                        return;
                    } else if (basicPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
                            if (expander != null) {
                                final String[] files;
                                final String[] titles;
                                final String[] descriptions;
                                final String[] trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = basicPlaylist.artist;
                                expander.imageUrl = basicPlaylist.imageUrl;
                                expander.album = basicPlaylist.album;
                                expander.genre = basicPlaylist.genre;
                                // The four string arrays are passed together as files, titles,
                                // descriptions and track types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after the build, so a cancel that arrived during addTracks discards
                    // the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Order matters: AudioService is told first, the broadcast then makes
                            // the expanded playlist current, and saving last moves the status on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // Broadcast the playlist expansion status.
                            broadcastPlaylistExpanded(basicPlaylist, playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist exists, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status to signal that we are saving.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, which may be one
                // set after the SAVE was sent.
                final Playlist toBeSaved = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist.
                savePlaylist(toBeSaved, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist result = null;
        long fileAge;
        long nowMilliseconds;
        // Kept in the field so a CANCEL can set its state while open or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                nowMilliseconds = System.currentTimeMillis();
                loader.open(this, fileName);
                // If open leaves the loader cancelled or failed without throwing, result stays
                // null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp two hours old, fileAge is
                    // 7,200,000, so the file is FRESH; a timestamp in the future gives a negative
                    // age and STALE unless the check is disabled.
                    fileAge = nowMilliseconds - loader.timestamp;
                    // A maxAge of zero or less disables the age check, as createLoadIntent does.
                    if (maxAgeMilliseconds <= 0
                            || fileAge >= 0 && fileAge <= maxAgeMilliseconds) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from loading; onDestroy does not cancel it while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            // Attempt to save the file.
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (final IOException ioe) {
                    // On an IOException the status is left at SAVING until the branch below sets
                    // ERROR_SAVING.
                    saved = false;
                    ioe.printStackTrace();
                }
            }
            if (saved) {
                // Post the results.
                broadcastPlaylistSaved(filename);
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /*
     * Public static members.
     */

    public static String getActionPrefix() {
        return ACTION_APP_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Intent creators.
     */

    static Intent createLoadIntent(final Context context, final String fileName) {
        final long oneDay = MILLISECONDS_PER_DAY;

        final Intent localIntent = new Intent(
                // Load the playlist file.
                ACTION_LOAD, null, context,
                // Run the IntentService on this class
                Audio552234_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        // No playlist is too old.
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0 * oneDay);
        return localIntent;
    }

    /*
     * Overrides of Service methods.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcast manager used to send the results.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the status is SAVING, we allow the service to continue to save the
        // playlist.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    private void broadcastPlaylistSaved(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist,
                                           final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist.
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(localIntent);
        }
    }
}
