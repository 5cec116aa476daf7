package com.mivorio.dev842139.app994730;

/**
 * The audio cache's two global switches. The app has no settings screen for them, so both stay
 * on.
 */
public class CacheSettings
{
	static boolean enabled = true;
	static boolean autoDownloadEnabled = true;

	/** Whether tracks may be downloaded into the cache and kept there. */
	public static boolean isEnabled()
	{
		return enabled;
	}

	/** Whether items left QUEUED are queued for download again. */
	public static boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}
}
