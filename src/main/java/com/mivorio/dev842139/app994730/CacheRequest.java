package com.mivorio.dev842139.app994730;

/**
 * What AudioCacheService is to its clients. Its listener hears of each change of an item's state.
 */
public interface CacheRequest
{
	interface AudioCacheStatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
