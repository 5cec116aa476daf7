/*
 * Loads, expands and saves a single playlist on this IntentService's worker thread, and reports
 * each outcome as a local broadcast. It also stores a status value in shared preferences, so other
 * components can check progress through the static isLoading, isSaving and isExpanding methods.
 * Load reads a file through PlaylistLoader and checks how old it is. Expand builds a new playlist
 * from string-array resources, starting from the static current playlist. Save writes that
 * playlist back through a PlaylistLoader. A cancel intent is caught in onStartCommand on the main
 * thread, before the queued work reaches onHandleIntent.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app994730.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app994730.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552239_PlaylistManager extends IntentService {
	/**
	 * Action names are compared by equality in onHandleIntent and onStartCommand, so a caller must
	 * use these exact strings; only LOAD has a factory method here.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994730.Audio552239.PlaylistManager.action.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process get it.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app994730.Audio552239.PlaylistManager.broadcast.";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994730.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String PREFS_NAME = "com.mivorio.dev842139.app994730.Audio552239.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance; successful load and expand replace
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Nothing in this class sets it back to false; once set, the next cancellation checks in
	 * onHandleIntent see it.
	 */
	private volatile boolean cancelled;

	public Audio552239_PlaylistManager() {
		super("Audio552239_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio552239_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing, too old or unreadable, or when the loader is
	 * cancelled or failed. For example, with now 10,000, a file timestamp of 4,000 and a max age
	 * of 5,000, the age is 6,000, so the status becomes STALE and nothing is read. If the loader
	 * is cancelled or failed after open, no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				
				// Taken before open, so the time spent opening is not counted in the file's age.
				long now = System.currentTimeMillis();
				
				playlistLoader.open(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = now - playlistLoader.timestamp;
					
					// && binds before ||, so a max age of zero or less skips the check. A negative
					// age, meaning a timestamp in the future, counts as stale otherwise.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent updates currentPlaylist and
						// sends the broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Keeps the instance field and the stored preference in step, so the static readers in other
	 * components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast =  new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast =  new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status at send time, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name ends here with ERROR_SAVING, and no loader is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// PlaylistLoader borrowed for saving
		playlistLoader = new PlaylistLoader(playlist);

		// Storing it in the shared field lets onDestroy see it, but onDestroy does not cancel it
		// while the status is SAVING, so the write can finish.
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; that blocks only the worker thread, and its result
				// is ignored.
				editor.commit();
			}
		}
	}
	
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string matches no enum
				// constant.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus statusNow = readStatus(context);
		// EXPANDING also counts as saving here, and as loading in isLoading.
		return statusNow == PlaylistStatus.SAVING || statusNow == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus statusNow = readStatus(context);
		return statusNow == PlaylistStatus.LOADING || statusNow == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress; a pending or running expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the file name is checked, so isLoading turns true as soon as work starts.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 24 hours is 86,400,000 ms; this default applies only when the extra is absent, and
			// createLoadIntent always supplies 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist result = loadPlaylist(fileName, maxAgeMillis);
			// A cancel from any source throws away even a playlist that loaded successfully, and
			// currentPlaylist is left unchanged.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (result != null) {
				if (result != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
				// when the loader stopped without throwing.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works from a local snapshot, so a setCurrentPlaylist call made during the expansion
			// does not change its base.
			Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// An absent extra reads as 0, which is not a valid resource id, so getStringArray
			// would throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns off saving. A null name keeps the flag as sent, and savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist result = null;

			String[] playlistTracks = null;
			String[] playlistTrackTitles = null;
			String[] playlistTrackDescriptions = null;
			String[] playlistTrackTypes = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the original's id, name, album, artist, genre and
					// image, and gets the tracks read from the four arrays.
					playlistExpander = new PlaylistExpander(original.id, original.name);
					if (playlistExpander != null) {
						playlistTracks = resources.getStringArray(filesResId);
						playlistTrackTitles = resources.getStringArray(titlesResId);
						playlistTrackDescriptions = resources.getStringArray(descriptionsResId);
						playlistTrackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.album = original.album;
						playlistExpander.artist = original.artist;
						playlistExpander.genre = original.genre;
						playlistExpander.imageUrl = original.imageUrl;

						result = playlistExpander.addTracks(playlistTracks, playlistTrackTitles, playlistTrackDescriptions, playlistTrackTypes).build();
					}
				}
			}

			// A cancel that arrives while the tracks are being built overrides a result that was
			// already built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}

			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(result);

				if (result != null) {
					Intent broadcast =  new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}

				// Saving replaces the EXPANDED status with SAVING, then with SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, original.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and turns it into ERROR_SAVING if there is no current
			// playlist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once even while the worker is busy. The cancel intent is still passed to super and
		// queued, and onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service even if other intents are still queued; onDestroy then repeats
				// the cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
