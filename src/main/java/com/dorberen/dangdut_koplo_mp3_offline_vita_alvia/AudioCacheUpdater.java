/*
 * Marks one cache key as downloaded and saves the change in the background. It prefers the map
 * already registered under AUDIO_CACHE_FILENAME; otherwise it loads the file into a throwaway map,
 * starting empty if the file does not exist. It then broadcasts SAVED or ERROR, echoing KEY, PATH
 * and the autoplay extras for the receiver.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves it, answering SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/** It is started with startForegroundService. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
			return;
		String sFilename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "SAVED";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.findCache(sFilename);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try
				{
					cacheMap.load(this, sFilename);
				}
				catch (FileNotFoundException e)
				{
					// a new cache file
				}
			}
			// Path, flag and state are all set before the save, so the file never records
			// DOWNLOADED without the path; on a registered map, setState also notifies its
			// statusCallback.
			cacheMap.setPath(key, path);
			cacheMap.setFlag(key, true);
			cacheMap.setState(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.save(this, sFilename);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		resultIntent.putExtra(PREFIX + "extra.KEY", key);
		resultIntent.putExtra(PREFIX + "extra.PATH", path);
		resultIntent.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
		resultIntent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
