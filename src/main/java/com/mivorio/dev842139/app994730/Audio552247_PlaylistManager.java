/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus in the
 * status field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from any context. A successful load or expand stores its
 * result in the static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand before it is
 * queued, and it flags the loader or expander in use.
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

public class Audio552247_PlaylistManager extends IntentService {
	/**
	 * Shared by the action names, the broadcast names and, with its trailing dot removed, the
	 * preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994730.Audio552247.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ACTION_PREFIX =
		ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR =
		BROADCAST_ACTION_PREFIX + "ERROR";
	/**
	 * Built from its own literal rather than ACTION_PREFIX, so extra keys do not share the action
	 * and broadcast namespace.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994730.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The regex matches one literal dot only at the end of the string, so "a.b." becomes "a.b".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance and is shared with callers. A successful load or
	 * expand writes it, and so does setCurrentPlaylist; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Save also puts its loader here.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset here, so later load and expand requests in the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts read this in-memory copy; readStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio552247_PlaylistManager() {
		super("Audio552247_PlaylistManager");
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null,
			context, Audio552247_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent applies a 24-hour default (86,400,000 ms).
		long maxAgeMillisecs = 0; // 0 disables the staleness check
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish. A loader that is pending or running is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && (playlistStore != null) &&
			(playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a request the
		// worker is already handling. The cancel intent still goes to super and later does nothing
		// in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				1000 * 60 * 60 * 24); // 24 hours
			final Playlist result;
			// A null or empty filename reports ERROR_LOADING without trying to open anything.
			if (filename != null && !"".equals(filename)) {
				result = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Any of the three cancel signals discards the result, even a successful load, and
			// reports CANCELLED_LOADING.
			if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
				(expander == null || !expander.isCancelled())) {
				if (result != null) {
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. If
					// the loader reported failure without throwing, the status is still LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist;
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			// Expansion builds on whatever currentPlaylist holds. If it holds nothing, the request
			// fails with ERROR_EXPANDING and no playlist id.
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				playlistId = playlist.id;
				// The caller must supply all four resource ids. A missing one stays 0, and
				// getStringArray then throws Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (cancelled) {
				expandedPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before any tracks are added, so that onStartCommand
						// or onDestroy can cancel this expansion while it runs.
						expander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
								descriptionsResId);
							String[] trackTypes = res.getStringArray(
								trackTypesResId);
							Playlist.PlaylistExpander expanderLocal = expander;
							// The expanded playlist inherits artist, image, album and genre
							// from the current one.
							expanderLocal.artist = playlist.artist;
							expanderLocal.imageUrl = playlist.imageUrl;
							expanderLocal.album = playlist.album;
							expanderLocal.genre = playlist.genre;
							expandedPlaylist =
								expanderLocal.addTracks(files, titles, descriptions,
									trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			}
			// A cancellation during addTracks or build is detected here and takes precedence over
			// a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before the broadcast goes out and
				// before currentPlaylist changes.
				AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				// The save moves the status from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
				} else { // expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
			Playlist currentPlaylistLocal =	currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylistLocal, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Opens the file through a new loader stored in playlistStore so that a cancel can reach it.
	 * The playlist is read only if its timestamp lies within maxAgeMillisecs of the current time.
	 * Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the status becomes
	 * STALE and the method returns null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader playlistStoreLocal = playlistStore;
		if (playlistStoreLocal != null) {
			try {
				// The time is taken before open, so the time spent opening is not added to the
				// age.
				long now = System.currentTimeMillis();
				playlistStoreLocal.open(this, filename);
				if (playlistStoreLocal.isCancelled() || playlistStoreLocal.isFailed()) {
					// cancelled
				} else {
					long age = now - playlistStoreLocal.timestamp;
					// A max age of 0 or less skips the check. A timestamp in the future gives a
					// negative age, which also counts as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStoreLocal.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent checks for cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Updates memory and preferences together. commit writes synchronously, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null ||
			"".equals(filename)) {
			// nothing to save: report an error below
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore. While the status is SAVING, onDestroy leaves this loader
			// running.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			final Playlist.PlaylistLoader playlistStoreLocal = playlistStore;
			if (playlistStoreLocal != null) {
				try {
					playlistStoreLocal.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error report below. An IOException falls through to
					// it instead.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so setStatus must be called first for EXTRA_STATUS to give the right
	 * reason.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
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

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets callers supply the playlist that expand and save will use, without loading a file.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
