/*
 * A mutable cache entry that starts with an empty path, size 0, not downloaded and READY; empty
 * returns a fresh instance on every call.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * One entry of the audio cache: the cached file's path and size, whether the file is downloaded
 * (flag) and the entry's state.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public int size;
	public boolean flag;
	public CacheStatus state = CacheStatus.READY;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
