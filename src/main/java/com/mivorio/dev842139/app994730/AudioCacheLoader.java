package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map in the app's file FILENAME off the main thread and registers it with
 * AudioCacheService.registerCache. Answers LOADED, FILE_NOT_FOUND or ERROR, with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String file = intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FILENAME");
		String result = "com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.LOADED";

		try
		{
			AudioCacheService.registerCache(file, read(this, file));
		} catch (FileNotFoundException e)
		{
			result = "com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | ClassNotFoundException e)
		{
			result = "com.mivorio.dev842139.app994730.AudioCacheLoader.broadcast.ERROR";
		}

		AudioCacheSaver.broadcast(this, result, intent);
	}

	static AudioCacheMap read(Context context, String file) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(file)))
		{
			return (AudioCacheMap) in.readObject();
		}
	}
}
