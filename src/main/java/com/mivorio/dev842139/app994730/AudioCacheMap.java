package com.mivorio.dev842139.app994730;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: for each key (a track's URI) its CacheItem. It holds at most size
 * entries; past that the least recently used entry leaves it, and its downloaded file is deleted.
 * The map is saved and loaded whole by Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public interface CacheDeleteListener
	{
		void onDeleteResult(String key, String path, boolean result);
	}

	static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	transient CacheRequest.AudioCacheStatusListener statusListener;
	transient CacheDeleteListener deleteListener;

	public AudioCacheMap(int size, CacheDeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/** The entries of other are taken over, replacing those under the same keys. */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState state)
	{
		item(key).state = state;

		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setComplete(String key, boolean complete)
	{
		item(key).complete = complete;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state)
	{
		setProgress(key, progress);
		setStatus(key, state);
	}

	/** True when the key's download is complete. */
	public synchronized boolean isSaved(String key)
	{
		return getItem(key).complete;
	}

	/** The file recorded for the key, else the one its download would go to. */
	public synchronized String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? fileName : getTempPath(key);
	}

	/** The key's file in the cache directory. */
	public String getTempPath(String key)
	{
		return new File(getDirectory(), getCacheName(key)).getPath();
	}

	public synchronized void setDownloadPath(String key, String path)
	{
		item(key).fileName = path;
	}

	/** The cache lives in the temporary directory, which Android sets to the app's cache dir. */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** The key's hash, then the last segment of its path: "http://h/a/b.mp3" gives "1f3e2a_b.mp3". */
	public String getCacheName(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
	}

	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);

			if (items.size() > size)
			{
				Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
				items.remove(eldest.getKey());
				delete(eldest.getKey(), eldest.getValue());
			}
		}
		return item;
	}

	private void delete(final String key, CacheItem item)
	{
		final String path = item.fileName;
		if (path.length() > 0 && new File(path).exists())
		{
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
			{
				@Override
				public void onResult(boolean result)
				{
					if (deleteListener != null)
					{
						deleteListener.onDeleteResult(key, path, result);
					}
				}
			}).execute(path);
		}
	}

	// The saver writes on its own thread while the app changes entries: the lock keeps it whole
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
}
