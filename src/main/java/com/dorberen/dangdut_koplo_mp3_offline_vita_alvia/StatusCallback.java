/*
 * One abstract method, so a lambda or method reference can implement it.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Told of every state change of an AudioCacheMap item, with the item's key.
 */
public interface StatusCallback
{
	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
