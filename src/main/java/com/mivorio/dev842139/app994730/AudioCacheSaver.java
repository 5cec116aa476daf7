package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's file of
 * that name, off the main thread. Answers SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Started with startForegroundService
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(file);
		String result = "com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.SAVED";

		if (map == null)
		{
			result = "com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.CANCELLED";
		} else
		{
			try
			{
				write(this, file, map);
			} catch (IOException e)
			{
				result = "com.mivorio.dev842139.app994730.AudioCacheSaver.broadcast.ERROR";
			}
		}

		broadcast(this, result, intent);
	}

	static void write(Context context, String file, AudioCacheMap map) throws IOException
	{
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))
		{
			out.writeObject(map);
		}
	}

	/** The notification a service started with startForegroundService must show. */
	static void startForeground(Service service)
	{
		service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build());
	}

	/** Sends a local broadcast with the request's extras. */
	static void broadcast(Context context, String action, Intent request)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
