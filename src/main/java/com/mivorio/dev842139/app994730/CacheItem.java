package com.mivorio.dev842139.app994730;

import java.io.Serializable;

/**
 * One entry of the audio cache: whether its download is complete, the file it is stored in, its
 * state and the saved position.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public boolean complete;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
