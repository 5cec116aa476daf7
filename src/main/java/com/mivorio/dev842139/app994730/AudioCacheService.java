/*
 * Keeps a map of cached audio items for one selected cache file and drives downloads, saves and
 * loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services and reacting to the local broadcasts they send back. Callers select a file, which
 * reuses a map from the static registry or creates an empty one and asks the loader for the stored
 * one. download() queues a FileDownloader request, raises a foreground notification and records
 * the key as pending. The receivers turn each result into a status change and an AudioCache
 * broadcast, and once the last counted download ends, the map is saved if it changed and the
 * foreground state is dropped. onCreate must register the receivers before any of these results
 * can be handled.
 */
package com.mivorio.dev842139.app994730;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	private CacheRequest.AudioCacheStatusListener listener;
	/**
	 * Name of the cache file whose map is held in cache; empty until a file is selected. Download
	 * and cancel intents carry it, and FileDownloaderReceiver compares the name it gets back with
	 * it to decide whether an event belongs to the current map.
	 */
	private String currentFileName;
	/**
	 * A file to load once the running save ends; the saver result handlers start it, and loadFile
	 * clears it when it starts that same file.
	 */
	private String queuedFileName;
	/**
	 * Stamped by every status change and by each load or merge; compared with lastSaveTime in
	 * hasPendingChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the file being saved right now. startSaving skips a request for the same name, and
	 * the saver receiver acts only on results for this name and resets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the file being loaded right now, used the same way by loadFile and
	 * AudioCacheLoaderReceiver.
	 */
	private String loadingFileName;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of counted downloads still running. It rises once per queued download and falls on
	 * each finish, cancel or error that releases it; reaching zero saves and leaves the foreground
	 * state.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads started or seen starting by this service; null instead of empty, so every
	 * removal sets it back to null when the last key goes.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so the maps outlive a single service instance; created on first registration.
	 * ConcurrentHashMap rejects null values, which is why registerCache removes the entry instead
	 * of storing a null map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public AudioCacheService()
	{
		currentFileName = "";
		queuedFileName = "";
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	private void startForegroundNotification(Notification n)
	{
		// Count active downloads so each finished one can release the
		// foreground state
		activeDownloads++;

		// The same id is used by the PROGRESS handler, so its notify calls replace this foreground
		// notification rather than adding a second one.
		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * Turns a map's delete result into a DELETED broadcast, or an ERROR broadcast carrying the key
	 * and a message with the path. It is attached to each map that becomes current and detached in
	 * onDestroy.
	 */
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public void onDeleteResult(String key, String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(key, path);
			} else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Instance fields initialize in textual order, so deleteListener above is already set here;
	 * statusListener is declared later and is attached in onCreate and selectFile instead.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Empty or null names are ignored. A non-null map replaces any earlier one under the name, and
	 * a null map removes the entry.
	 */
	public static void registerCache(String file, AudioCacheMap cache)
	{
		if (file != null && file.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null)
			{
				if (cache != null)
				{
					cacheMaps.put(file, cache);
				} else
				{
					cacheMaps.remove(file);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before the registry exists, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String file)
	{
		if (file != null && file.length() > 0)
		{
			if (cacheMaps != null)
			{
				return cacheMaps.get(file);
			}
		}

		return null;
	}

	/**
	 * Stores a "notfound_" flag for the file in the private "AudioCacheService" preferences;
	 * mergeAndDelete checks it through isNotFound and skips flagged files. Nothing in this class
	 * clears the flag.
	 */
	private static void setNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				return prefs.getBoolean("notfound_" + file, false);
			}
		}

		return false;
	}

	/**
	 * Registers the map under the file name before starting AudioCacheSaver as a foreground
	 * service. A second request for the same name is dropped until a SAVED, CANCELLED or ERROR
	 * result resets savingFileName.
	 */
	private void startSaving(String file, AudioCacheMap cacheMap)
	{
		if (file != null && file.length() > 0 && cacheMap != null)
		{
			if (!file.equals(savingFileName))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

				registerCache(file, cacheMap);

				intent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
				savingFileName = file;

				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	/**
	 * If a map is already registered for the file, it becomes current with this service's
	 * listeners, and with merge set the current map's items are merged into it first. Otherwise an
	 * empty map is registered and the stored one is requested from the loader, whose LOADED result
	 * calls back here with merge set. currentFileName changes only after the map is swapped.
	 */
	private void selectFile(String file, boolean merge)
	{
		AudioCacheMap newCache = getCache(file);

		if (newCache == null)
		{
			// No cache registered for this file yet, so start with an empty
			// one and load the stored cache
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			// The constructor only receives the delete listener, so status changes would go
			// unreported without this.
			cache.statusListener = statusListener;
			registerCache(file, cache);

			loadFile(file);
		} else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			if (merge)
			{
				if (cache != null && newCache != cache)
				{
					newCache.mergeFrom(cache);
				}
			}

			cache = newCache;
		}

		currentFileName = file;
	}

	/**
	 * Each status change stamps lastChangeTime so the next saveIfChanged writes the map, sends a
	 * STATUS_CHANGE broadcast with the state name and the item key, then forwards to listener when
	 * one is set.
	 */
	private CacheRequest.AudioCacheStatusListener statusListener = new CacheRequest.AudioCacheStatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.mivorio.dev842139.app994730.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev842139.app994730.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null)
			{
				listener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Writes the current map under currentFileName only when something changed after the last
	 * successful save; an empty current name is ignored by startSaving.
	 */
	private void saveIfChanged()
	{
		if (hasPendingChanges())
		{
			startSaving(currentFileName, cache);
		}
	}

	/**
	 * Reports a request that needed no download because the cached file was still on disk.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Strictly newer changes only: a change at 5000 ms with a save at 4000 ms is pending, while
	 * equal times count as saved.
	 */
	private boolean hasPendingChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	private void saveCurrent()
	{
		// Used by select before switching, so the outgoing map is registered and saved under its
		// own name.
		registerCache(currentFileName, cache);

		saveFile(currentFileName);
	}

	// NOTE: This is only used when downloading items
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused by the foreground start and every progress update; the
		// "audio_cache" channel it names is created in onCreate on API 26 and later.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Always saves the current map, so the SAVE_CACHE action given another file name writes the
	 * current map under that name.
	 */
	private void saveFile(String file)
	{
		startSaving(file, cache);
	}

	/**
	 * The set is created on first use; adding a key already present leaves a single entry.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	/* package */void loadFile(String file)
	{
		// Ignores empty names and a file already being loaded. AudioCacheLoader is started with a
		// plain startService, and its outcome comes back through AudioCacheLoaderReceiver.
		if (file != null && file.length() > 0)
		{
			if (!file.equals(loadingFileName))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
				loadingFileName = file;

				startService(intent);

				if (file.equals(queuedFileName))
				{
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. An event is applied to the current map when it was tagged
	 * with the current file name or when the current map already holds the key; otherwise only the
	 * DOWNLOADED hand-off to the updater runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.AUDIO_CACHE_FILENAME");
			// False for an untagged event as well as for one tagged with another file.
			boolean currentFile = (file != null && file.equals(currentFileName));

			if ("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.hasItem(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.TO_PATH");
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);

						// Recording the key here lets the finish, cancel and error branches below
						// release it later.
						addPendingDownload(key);

						Intent downloadIntent = new Intent();
						downloadIntent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.DOWNLOADING");
						downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", key);
						downloadIntent.putExtra("com.mivorio.dev842139.app994730.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(downloadIntent);
					}
				}
			}

			// Marks the item complete and DOWNLOADED, fires the autoplay PendingIntent when
			// requested, and reports the path; a cancelled PendingIntent is ignored.
			if ("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.hasItem(key))
					{
						String path = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.TO_PATH");
						cache.setComplete(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// A download for the current file always releases a count; one for another
						// file releases only if this service holds it as pending. Example: two
						// downloads queued, activeDownloads is 2; the first finish leaves 1, the
						// second reaches 0, saves if changed and removes the notification.
						boolean releaseForegroundLock = currentFile;
						if (!currentFile)
						{
							releaseForegroundLock = isPendingDownload(key);
						}

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						if (releaseForegroundLock)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								// Since service is foreground, must force
								// removal of notification
								stopForeground(true);
							}
						}
					}

					// A download tagged with another file is handed to AudioCacheUpdater with that
					// file, key and path, whether or not the current map also holds the key. Its
					// results return through AudioCacheUpdaterReceiver, which releases the count
					// if the key is still pending.
					if (!currentFile)
					{
						String path = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.TO_PATH");

						// The download belongs to another cache file, so let
						// the updater record it there
						if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updateIntent = new Intent("com.mivorio.dev842139.app994730.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null)
							{
								// Copying the original extras carries the autoplay flag and
								// PendingIntent along with the request.
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUDIO_CACHE_FILENAME", file);
							updateIntent.putExtra("com.mivorio.dev842139.app994730.extra.KEY", key);
							updateIntent.putExtra("com.mivorio.dev842139.app994730.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			// Updates the foreground notification with the file name and a determinate bar of
			// progress out of total bytes.
			if ("com.mivorio.dev842139.app994730.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.hasItem(key))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app994730.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app994730.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.TO_PATH");

						// Show only the last path segment
						String fileName = "";
						if (path != null)
						{
							// Takes the part after the last '/', or after the last '\' if there is
							// none; "/music/song.mp3" gives "song.mp3", and a path with neither
							// separator is shown whole.
							int slashPos = path.lastIndexOf('/');
							if (slashPos < 0)
							{
								slashPos = path.lastIndexOf('\\');
							}

							fileName = slashPos >= 0 ? path.substring(slashPos + 1) : path;
						}

						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// Sets CANCELLED and, when the event is for the current file or a pending key, removes
			// the key and releases its count, saving and leaving the foreground state at zero.
			if ("com.mivorio.dev842139.app994730.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.hasItem(key))
					{
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);

						boolean shouldUnlock = currentFile;
						if (!currentFile)
						{
							shouldUnlock = isPendingDownload(key);
						}

						if (shouldUnlock)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}

			// Sets ERROR and forwards the downloader's message with the key in FILE, or sends the
			// generic error with an empty FILE when there is no message; the count is released as
			// for a cancel.
			if ("com.mivorio.dev842139.app994730.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (currentFile || cache.hasItem(key))
					{
						cache.setStatus(key, CacheItem.CacheState.ERROR);

						String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

							errorIntent.putExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev842139.app994730.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else
						{
							broadcastError();
						}

						boolean shouldUnlock = currentFile;
						if (!currentFile)
						{
							shouldUnlock = isPendingDownload(key);
						}

						if (shouldUnlock)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Only results for savingFileName are handled. Each outcome clears it and starts a queued
	 * load. Only SAVED stamps lastSaveTime, so after a cancel or error hasPendingChanges stays
	 * true and the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				if (file != null)
				{
					if (file.equals(savingFileName))
					{
						lastSaveTime = System.currentTimeMillis();

						Intent saveIntent = new Intent();
						saveIntent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.SAVED");
						saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
						saveIntent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
						localBroadcastManager.sendBroadcast(saveIntent);

						savingFileName = "";

						if (queuedFileName != null && queuedFileName.length() > 0)
						{
							// Saving has finished, so a queued cache can be
							// loaded now
							loadFile(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}

			if ("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				if (file != null)
				{
					if (file.equals(savingFileName))
					{
						broadcastCancelled(file);

						savingFileName = "";

						if (queuedFileName != null && queuedFileName.length() > 0)
						{
							loadFile(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}

			if ("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				if (file != null)
				{
					if (file.equals(savingFileName))
					{
						broadcastError();

						savingFileName = "";

						if (queuedFileName != null && queuedFileName.length() > 0)
						{
							loadFile(queuedFileName);

							queuedFileName = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. LOADED without the merge flag matters only for the current
	 * file; with the flag, the loaded file's map is folded into the current one and that file is
	 * deleted.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");

				if (file != null && file.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete)
					{
						// A merge request for the current file itself is ignored, and so is one
						// whose map is not in the registry.
						if (file.length() > 0 && !file.equals(currentFileName))
						{
							AudioCacheMap newCache = getCache(file);

							if (newCache != null)
							{
								// Update references, merge old cache, and
								// delete file
								if (newCache != null)
								{
									newCache.deleteListener = deleteListener;
									newCache.statusListener = statusListener;

									// The items in the current map are merged into the loaded map,
									// which then becomes current and is registered under
									// currentFileName, so a later save writes the merged items
									// there.
									if (newCache != cache)
									{
										if (cache != null)
										{
											newCache.mergeFrom(cache);
										}
									}

									cache = newCache;

									// Register the merged cache under the
									// current file
									registerCache(currentFileName, cache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the merged cache file is stored; deletion
								// runs on a FileDeleteTask and its result is ignored.
								File fullPath = getFileStreamPath(file);
								String path = fullPath.getAbsolutePath();

								if (fullPath.exists())
								{
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public void onResult(boolean result)
										{
										}
									}).execute(path);
								}

								// Flagging the file stops mergeAndDelete from requesting it again,
								// and dropping its registry entry leaves only the merged map.
								setNotFound(AudioCacheService.this, file);

								// The merged file's cache is no longer needed
								if (file != null && file.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(file);
									}
								}

								// Stamping a change makes the next saveIfChanged write the merged
								// map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(file);
							}
						}
					} else
					{
						if (file.equals(currentFileName))
						{
							// getCache now returns whatever map is registered for the file; if it
							// differs from the current one, items gathered while loading are
							// merged into it before it becomes current.
							selectFile(file, true);

							if (file.equals(queuedFileName))
							{
								queuedFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(file);

							loadingFileName = "";
						}
					}
				}
			}

			if ("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				if (file != null && file.equals(loadingFileName))
				{
					broadcastCancelled(file);
					loadingFileName = "";
				}
			}

			// A missing file in a merge is only flagged so it is not requested again; a missing
			// file in a plain load reports an error and leaves the empty map made by selectFile in
			// place.
			if ("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete)
				{
					setNotFound(AudioCacheService.this, file);
				} else
				{
					if (file != null && file.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			if ("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.MERGE_AND_DELETE", false);

				// Errors during a merge are not reported and leave the file unflagged, so a later
				// mergeAndDelete asks for it again.
				if (!mergeAndDelete)
				{
					if (file != null && file.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the hand-off made for downloads of other files. SAVED fires autoplay and
	 * reports DOWNLOADED in every case, and also releases the count when the key is still pending,
	 * e.g. a download queued under file A that finished after B was selected and whose key B's map
	 * lacks.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					boolean isCurrentDownload = isPendingDownload(key);

					if (isCurrentDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(key, path);
					}
				}
			}

			// Cancel and error results send no broadcast; they only release a pending key and its
			// count.
			if ("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}

			if ("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * This and the next setters forward to the current map and do nothing once onDestroy has
	 * cleared it.
	 */
	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setProgressAndStatus(String key, int percentage, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressAndStatus(key, percentage, status);
		}
	}

	public final void setProgress(String key, int percentage)
	{
		if (cache != null)
		{
			cache.setProgress(key, percentage);
		}
	}

	public final void setComplete(String key, boolean complete)
	{
		if (cache != null)
		{
			cache.setComplete(key, complete);
		}
	}

	/**
	 * Returns true at once for a key already pending. Without overwrite, a saved item whose file
	 * still exists becomes READY and is reported with ALREADY_IN_CACHE; a saved item with no file
	 * left falls through to a new download. Returns false for an empty URI, when no map is held,
	 * or when caching is disabled.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(fromUri))
		{
			return true;
		}

		boolean result = false;

		if (cache != null)
		{
			if (fromUri != null && fromUri.length() > 0)
			{
				boolean downloadNeeded = true;

				// Reuse an already cached file as long as it still exists on
				// disk
				if (!overwrite)
				{
					if (cache.isSaved(fromUri))
					{
						String path = cache.getPath(fromUri);
						File cacheFile = new File(path);

						if (cacheFile.exists())
						{
							cache.setStatus(fromUri, CacheItem.CacheState.READY);
							broadcastAlreadyInCache(fromUri, path);
							downloadNeeded = false;
							result = true;
						}
					}
				}

				if (downloadNeeded)
				{
					if (CacheSettings.isEnabled())
					{
						// The item is marked QUEUED and the cache directory is created if needed
						// before the map records the temporary download path.
						cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

						File cacheDirectory = new File(cache.getDirectory());
						if (!cacheDirectory.exists())
						{
							cacheDirectory.mkdirs();
						}

						String tempPath = cache.getTempPath(fromUri);
						cache.setDownloadPath(fromUri, tempPath);

						Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.TO_PATH", cache.getPath(fromUri));
						intent.putExtra("com.mivorio.dev842139.app994730.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", autoplay);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.mivorio.dev842139.app994730.extra.TIMESTAMP", System.currentTimeMillis());

						if (autoplayIntent != null)
						{
							intent.putExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.mivorio.dev842139.app994730.extra.OVERWRITE", overwrite);

						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");

						intent.putStringArrayListExtra("com.mivorio.dev842139.app994730.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						startService(intent);

						// The foreground count goes up only for a download that is queued
						Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
						startForegroundNotification(notification);

						// Recording the key makes a repeated request return early above and lets
						// the finish, cancel and error handlers release this download's count.
						addPendingDownload(fromUri);

						result = true;
					} else
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	public final void mergeAndDelete(String file)
	{
		// Skips flagged files and the current file; the loader is started with MERGE_AND_DELETE,
		// and its result is handled in AudioCacheLoaderReceiver.
		if (file.length() > 0 && !isNotFound(AudioCacheService.this, file))
		{
			if (!file.equals(currentFileName))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
				intent.putExtra("com.mivorio.dev842139.app994730.extra.MERGE_AND_DELETE", true);

				startService(intent);
			}
		}
	}

	public final void select(String file)
	{
		// Selecting the current name does nothing. The first selection merges items gathered with
		// no file into the file's map; a later one saves the outgoing map and switches without
		// merging, so selecting "b" while on "a" saves "a" first.
		if (file.length() > 0)
		{
			if (cache != null)
			{
				if (file.equals(currentFileName))
				{
					return;
				}

				if (currentFileName == null || currentFileName.length() <= 0)
				{
					selectFile(file, true);
					return;
				}

				// Save the previous file's cache before switching
				saveCurrent();
			}

			selectFile(file, false);
		}
	}

	/* package */final void broadcastError()
	{
		// Generic error with an empty FILE and no message, sent for failed saves, loads and
		// unexplained download errors.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev842139.app994730.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/* package */final void broadcastErrorMessage(String name, String description)
	{
		// Carries the item key in FILE alongside the message.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE", description);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.FILE", name);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* package */final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* package */final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* package */final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/* package */final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994730.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final boolean isPendingDownload(String key)
	{
		// False for a null key or when no downloads are pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	public final boolean enqueueDownload(String fromUri)
	{
		// Queues a download that reuses a cached file if present and does not autoplay.
		return download(fromUri, false, false, null);
	}

	public final void cancelDownload(String key)
	{
		// Only QUEUED or DOWNLOADING items get a cancel request; the outcome comes back as a
		// CANCELLED broadcast handled by FileDownloaderReceiver, which releases the foreground
		// count.
		if (cache != null)
		{
			if (key != null && key.length() > 0)
			{
				CacheItem.CacheState state = cache.getStatus(key);
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				{
					Intent cancelIntent = new Intent("com.mivorio.dev842139.app994730.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

					cancelIntent.putExtra("com.mivorio.dev842139.app994730.extra.FROM_URI", key);
					cancelIntent.putExtra("com.mivorio.dev842139.app994730.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.mivorio.dev842139.app994730.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(cancelIntent);
				}
			}
		}
	}

	public final boolean deleteCache(final String key)
	{
		// Returns true for any saved item while caching is enabled, before the asynchronous delete
		// ends; the outcome arrives as a DELETED or ERROR broadcast. A saved item whose file is
		// already gone is reset to incomplete and READY without a broadcast.
		if (cache != null && key != null && key.length() > 0)
		{
			if (CacheSettings.isEnabled())
			{
				if (cache.isSaved(key))
				{
					final String path = cache.getPath(key);
					if (path != null && path.length() > 0)
					{
						File cacheFile = new File(path);

						if (cacheFile.exists())
						{
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public void onResult(boolean result)
								{
									if (result)
									{
										cache.setComplete(key, false);
										cache.setStatus(key, CacheItem.CacheState.READY);

										broadcastDeleted(key, path);
									} else
									{
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							// Nothing left on disk, just reset the item
							cache.setComplete(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	public final CacheItem getItem(String key)
	{
		// With no map, returns CacheItem.empty() instead of null.
		if (cache != null)
		{
			return cache.getItem(key);
		}

		return CacheItem.empty();
	}

	public final boolean hasItem(String key)
	{
		if (cache != null)
		{
			return cache.hasItem(key);
		}

		return false;
	}

	public final boolean isSaved(String key)
	{
		if (cache != null)
		{
			return cache.isSaved(key);
		}

		return false;
	}

	/**
	 * This and the next getters return an empty string when no map is held.
	 */
	public final String getPath(String key)
	{
		if (cache != null)
		{
			return cache.getPath(key);
		}

		return "";
	}

	public final String getCacheDirectory()
	{
		if (cache != null)
		{
			return cache.getDirectory();
		}

		return "";
	}

	public final String getCacheName(String key)
	{
		if (cache != null)
		{
			return cache.getCacheName(key);
		}

		return "";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients bound to the service receive a ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Tell the system to call onRebind
		return true;
	}

	@Override
	public void onCreate()
	{
		// The broadcast manager is set up before the receivers and listeners that send through it,
		// and on API 26 and later the "audio_cache" channel must exist before any download
		// notification is posted.
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// An EMPTY_CACHE map is replaced by a real one before the status listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
		{
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev842139.app994730.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev842139.app994730.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app994730.FileDownloader.broadcast.ERROR");
			// The senders add CATEGORY_DEFAULT to every broadcast, and a filter matches only if it
			// lists each category the intent carries.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);

				// No save can be in progress before the receiver that clears the name exists.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);

				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first so no result arrives while the service is torn down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A final save is started if anything changed; its result is not handled, since the saver
		// receiver is already unregistered.
		saveIfChanged();

		// Ensure old cache is not affected by any callbacks
		if (cache != null)
		{
			// The map may stay reachable through the static registry, so its listeners are
			// cleared; setting cache to null then turns the public methods into no-ops.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM only bring the service up; SAVE_CACHE and LOAD_CACHE fall back to the
	 * current file when no name is given; DOWNLOAD and DELETE forward to download and deleteCache.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		switch (action)
		{
			case "com.mivorio.dev842139.app994730.AudioCache.action.START":
			{
				break;
			}

			case "com.mivorio.dev842139.app994730.AudioCache.action.SAVE_CACHE":
			{
				boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.ONLY_IF_CHANGED", false);

				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");

				// Fall back to the current file when none is given
				if (file == null || file.length() == 0)
				{
					if (currentFileName != null && currentFileName.length() > 0)
					{
						file = currentFileName;
					}
				}

				// Without ONLY_IF_CHANGED the save always runs; with it, a change at 2000 ms after
				// a save at 1500 ms still saves, while equal times skip.
				if (!onlyIfChanged || hasPendingChanges())
				{
					saveFile(file);
				}
				break;
			}

			case "com.mivorio.dev842139.app994730.AudioCache.action.LOAD_CACHE":
			{
				String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");

				if (file == null || file.length() == 0)
				{
					if (currentFileName != null && currentFileName.length() > 0)
					{
						file = currentFileName;
					}
				}

				loadFile(file);
				break;
			}

			case "com.mivorio.dev842139.app994730.AudioCache.action.SET_ITEM":
			{
				break;
			}

			case "com.mivorio.dev842139.app994730.AudioCache.action.DOWNLOAD":
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY", false);
				boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app994730.extra.OVERWRITE", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app994730.extra.AUTOPLAY_INTENT");

				download(fromUri, overwrite, autoplay, autoplayIntent);
				break;
			}

			case "com.mivorio.dev842139.app994730.AudioCache.action.DELETE":
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI");

				deleteCache(fromUri);
				break;
			}

			default:
				break;
		}

		// START_NOT_STICKY keeps the system from recreating the service after a kill unless new
		// start requests are pending.
		return Service.START_NOT_STICKY;
	}
}
