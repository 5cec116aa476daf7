package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the cache file AUDIO_CACHE_FILENAME when
 * that file is not the current one: in its registered map, else in the map read from the file, and
 * writes the map back. Answers SAVED, CANCELLED when the file was never saved, or ERROR, with all
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ("com.mivorio.dev842139.app994730.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.KEY");
			String result = "com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.SAVED";

			try
			{
				AudioCacheMap map = AudioCacheService.getCache(file);
				if (map == null)
				{
					map = AudioCacheLoader.read(this, file);
				}

				map.setComplete(key, true);
				map.setDownloadPath(key, intent.getStringExtra("com.mivorio.dev842139.app994730.extra.PATH"));
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

				AudioCacheSaver.write(this, file, map);
			} catch (FileNotFoundException e)
			{
				result = "com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.CANCELLED";
			} catch (IOException | ClassNotFoundException e)
			{
				result = "com.mivorio.dev842139.app994730.AudioCacheUpdater.broadcast.ERROR";
			}

			AudioCacheSaver.broadcast(this, result, intent);
		}
	}
}
