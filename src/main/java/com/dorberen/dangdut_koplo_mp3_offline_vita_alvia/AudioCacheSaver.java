/*
 * Saves a registered audio cache map to its private file as a foreground service, then reports
 * SAVED or ERROR by local broadcast with the FILENAME it was given.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to the file of that
 * name and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * The loader and updater share this prefix, so all their extras and broadcast actions use the
	 * same one.
	 */
	static final String PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** It is started with startForegroundService. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		showForeground(this);
	}

	static void showForeground(Service service)
	{
		// Android requires a service started with startForegroundService to call startForeground
		// soon after; the updater reuses this method with the same notification id.
		service.startForeground(R.id.audio_cache_notification,
			new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String sFilename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.findCache(sFilename);
		String result = "SAVED";
		try
		{
			if (cacheMap == null)
				throw new IOException("No cache registered as " + sFilename);
			cacheMap.save(this, sFilename);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent resultIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		resultIntent.putExtra(PREFIX + "extra.FILENAME", sFilename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
