package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * Marks a component that follows the audio cache's status changes (AudioCacheService).
 */
public interface CacheStatusListener
{
}
