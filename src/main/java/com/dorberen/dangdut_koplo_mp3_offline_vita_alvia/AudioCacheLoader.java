/*
 * Loads a saved audio cache file in the background. It reads FILENAME into a fresh AudioCacheMap
 * and registers that map with AudioCacheService only when the read succeeds. It then reports the
 * outcome by local broadcast, echoing FILENAME and MERGE_AND_DELETE so the receiver can decide
 * what to do with the map.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it (AudioCacheService.registerCache) and
 * answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String sFilename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String result = "LOADED";
		try
		{
			cacheMap.load(this, sFilename);
			AudioCacheService.registerCache(sFilename, cacheMap);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException must be caught before IOException, its superclass; otherwise a
			// missing file would be reported as ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", sFilename);
		resultIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
			intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
