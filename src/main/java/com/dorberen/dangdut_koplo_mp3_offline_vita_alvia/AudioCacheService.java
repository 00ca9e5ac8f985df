/*
 * Runs an Android service that keeps one current AudioCacheMap of audio items and coordinates the
 * helper services that load, save, update and download into cache files. Requests arrive as start
 * intents or as direct calls from bound clients. The work is handed to AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater or FileDownloader, whose local broadcasts come back to four
 * inner receivers that update the map and re-broadcast AudioCache events. A static registry of
 * maps by file name lets a file that is being saved or loaded be found in memory. Change and save
 * timestamps decide whether the map needs writing, and a count of open downloads keeps the service
 * in the foreground until the last one ends, when a changed map is saved.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both started and bound: onStartCommand dispatches intent actions, while onBind hands out a
 * LocalBinder so clients can call the public methods directly. Both paths work on the same
 * currentCache and currentFileName that the receivers update.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{

	/**
	 * Name of the cache file that currentCache belongs to; it stays empty until switchCache sets
	 * it. SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no name, and
	 * FileDownloaderReceiver compares each result's cache file name with it to decide whether the
	 * result belongs to the current map.
	 */
	private String currentFileName = "";

	// the cache file must be saved again if a cache item changes after the last save
	private long lastSaveTime;
	private long saveStartTime; // when the pending save started: a change after it is not saved yet
	/**
	 * All three times are System.currentTimeMillis values. lastSaveTime starts at 0, so the first
	 * change makes hasPendingSave true.
	 */
	private long lastChangeTime;
	/**
	 * Null until onCreate registers the saver receiver, then "" whenever no save is running.
	 * startSave uses it to drop a second request for the same file, and the saver receiver ignores
	 * results for any other name.
	 */
	private String pendingSaveName; // only if a save request is currently in effect
	/**
	 * Null until onCreate registers the loader receiver, then "". startLoad drops a request for
	 * the name held here, and plain loader results for any other name are ignored.
	 */
	private String pendingLoadName; // only if a load request is currently in effect
	/**
	 * Cleared when a load for that name starts. It is consumed by each save result (SAVED,
	 * CANCELLED or ERROR) that matches pendingSaveName, which then starts the load.
	 */
	private String deferredLoadName = ""; // a load request that waits for a save to complete
	
	// keeps track of download requests that are being processed
	private Set<String> queuedUrls;

	/**
	 * Static, so it is shared by every instance and outlives a destroyed service; registerCache
	 * creates it lazily. ConcurrentHashMap accepts no null keys or values, which is why
	 * registerCache turns a null map into a remove and both it and findCache reject null and empty
	 * names first.
	 */
	static private Map<String,AudioCacheMap> cacheRegistry;
	
	// Local Broadcast Manager
	LocalBroadcastManager localBroadcastManager;
	
	// audio cache and other receivers
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Each receiver field is null while unregistered. onCreate registers a receiver only when its
	 * field is null, and onDestroy unregisters it and sets the field back to null, so no receiver
	 * is registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	// possibly external callback for checking on status changes
	private StatusCallback externalStatusListener;

	/**
	 * Passed as the first constructor argument of every AudioCacheMap this service creates, and
	 * returned by getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;
	
	// notifications
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Used both to create the channel on API 26 and later and to post progress updates under the
	 * foreground notification's id.
	 */
	private NotificationManager notificationManager;
	/**
	 * Raised once for each download that enqueueDownload actually starts, and lowered by each end
	 * event counted for the current file or for a URL in queuedUrls. When it reaches zero or below
	 * it is clamped back to zero, the map is saved if changed and the foreground notification is
	 * removed.
	 */
	private int activeDownloads;

	/**
	 * Runs before any onStartCommand or onBind, so every receiver and the map's status callback
	 * are in place before the first request is handled.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// notification manager for downloads
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// notification channel for API 26 Oreo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The channel id must match the one given to NotificationCompat.Builder in
			// getNotificationBuilder, because on API 26 and later a notification posted to an
			// unknown channel is not shown.
			String channelId = "audio_cache";
			// Low importance, no lights, no vibration and no badge keep the ongoing download
			// notification quiet. Secret visibility hides it on the lock screen.
			NotificationChannel notificationChannel = new NotificationChannel(channelId
				,getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			// Creating a channel with an id that already exists does not add a second channel, so
			// repeating this in a later onCreate leaves a single channel.
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer already built a map, but it ran before cacheStatusCallback was
		// assigned, because fields initialise in declaration order. So the status callback is
		// attached here, after a null or AudioCacheMap.EMPTY map has been replaced.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
		currentCache.statusCallback = cacheStatusCallback;
		
		if (downloaderReceiver == null)
		{
			// Receives downloader results for every download, including those started for a cache
			// file other than the current one.
			IntentFilter intentFilter = new IntentFilter("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.ERROR");
			// A broadcast matches only if the filter lists each of its categories, so this admits
			// broadcasts that add CATEGORY_DEFAULT, as every broadcast built in this class does.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				pendingSaveName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadName = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Receives the replies of AudioCacheUpdater, which records finished downloads into
			// cache files that are not current.
			IntentFilter intentFilter = new IntentFilter("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * The intent is used as non-null with an action, since getAction is dereferenced directly.
	 * START and SET_ITEM, and any unknown action, only start the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String sAction = intent.getAction();
		if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.SAVE_CACHE"))
		{
			// An absent or empty FILENAME falls back to currentFileName. If that is empty too,
			// startSave ignores the request.
			String sNewCacheName = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
			if ((sNewCacheName == null || sNewCacheName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				sNewCacheName = currentFileName;
			// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
			// lastSaveTime; without it the save always runs.
			boolean onlyIfChanged 
	 			= intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.ONLY_IF_CHANGED",false);
			if (!onlyIfChanged || hasPendingSave())
				saveCache(sNewCacheName);
		}
		else if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.LOAD_CACHE"))
		{
			// startLoad then ignores an empty name or a name that is already being loaded.
			String sNewCacheName = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
			if ((sNewCacheName == null || sNewCacheName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				sNewCacheName = currentFileName;
			startLoad(sNewCacheName);
		}
		else if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.DOWNLOAD"))
		{
			final String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY", false);
			// AUTOPLAY_INTENT may be absent. When present it travels with the download and is sent
			// once the download finishes with AUTOPLAY set.
			PendingIntent pendingIntent = intent.getParcelableExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY_INTENT");
			enqueueDownload(urlString, overwrite, autoPlay, pendingIntent);
		}
		else if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.DELETE"))
		{
			final String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
			// The boolean result is not used here. The outcome reaches listeners as a DELETED
			// broadcast or an ERROR broadcast with a message.
			deleteCached(urlString);
		}
		else if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.START"))
		{
			// nothing to do for this action
		}
		else if (sAction.equals("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.action.SET_ITEM"))
		{
			// nothing to do for this action
		}

		// If the process is killed, the system does not recreate the service until another start
		// intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Counts the download before promoting the service. Every call posts under the same
	 * notification id, so several downloads share one notification while activeDownloads tracks
	 * how many are still open.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under currentFileName. When no file has been selected, currentFileName is empty and
	 * startSave returns without saving.
	 */
	private void saveCurrentIfChanged()
	{
		if (hasPendingSave())
		{
			startSave(currentFileName, currentCache);
		}
	}

	/**
	 * The name may differ from currentFileName. In that case the registry maps the given name to
	 * the current map as well.
	 */
	private void saveCache(String sFilename)
	{
		startSave(sFilename, currentCache);
	}
	
	/**
	 * An empty name or a null map is dropped. A second request for the name already being saved is
	 * dropped rather than queued, and changes made after saveStartTime stay pending for the next
	 * save.
	 */
	private void startSave(String sFilename, AudioCacheMap cacheMap)
	{
		if (sFilename == null || sFilename.length() == 0 || cacheMap == null)
			return;
		if (sFilename.equals(pendingSaveName))
			return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// register this cache so that a request for the same file name while the save
		// is running finds the map in memory instead of reloading it
		registerCache(sFilename, cacheMap);
		
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
		pendingSaveName = sFilename;
		// Taken just before the saver starts. SAVED copies it into lastSaveTime, so only changes
		// made before this moment count as saved.
		saveStartTime = System.currentTimeMillis();
		
		// On API 26 and later the saver has to call startForeground soon after it starts. On older
		// versions ContextCompat falls back to a plain startService.
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Loads use plain startService, unlike saves. The loader answers with LOADED, FILE_NOT_FOUND,
	 * CANCELLED or ERROR, and only an answer whose name matches pendingLoadName is applied.
	 */
	final void startLoad(final String sFilename)
	{
		if (sFilename == null || sFilename.length() == 0 || sFilename.equals(pendingLoadName))
			return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
		pendingLoadName = sFilename;
		startService(intent);
		// Cleared so that a later save result does not start the same load a second time.
		if (sFilename.equals(deferredLoadName))
			deferredLoadName = "";
	}

	/**
	 * Public and static, so it can be called without an instance. Registering a name replaces any
	 * map already held under it, and one map may be held under several names.
	 */
	public static void registerCache(final String sFilename, final AudioCacheMap cacheMap)
	{
		if (sFilename == null || sFilename.length() == 0)
			return;
		// a null map removes this cache from the cache registry
		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
		if (cacheRegistry != null)
		{
			if (cacheMap != null)
				cacheRegistry.put(sFilename, cacheMap);
			else
				cacheRegistry.remove(sFilename);
		}
	}
	
	/**
	 * Returns null for an empty name or before anything has been registered. Within this class, a
	 * map is removed only by a null registerCache or by a finished merge-and-delete, so it stays
	 * here even after the service is destroyed.
	 */
	public static AudioCacheMap findCache(final String sFilename)
	{
		if (sFilename == null || sFilename.length() == 0 || cacheRegistry == null)
			return null;
		return cacheRegistry.get(sFilename);
	}
	
	/**
	 * Writes a flag into the "AudioCacheService" preferences that mergeAndDelete checks. apply()
	 * updates the in-memory preferences at once and writes to disk in the background, so a
	 * following mergeAndDelete in this process already sees the flag.
	 */
	private static void markNotFound(final Context appContext, final String sFilename)
	{
		if (sFilename == null || sFilename.length() == 0)
			return;
		SharedPreferences sharedPreferences 
			= appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + sFilename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
	 * then folds it into the current map and deletes the file. Names flagged by markNotFound and
	 * the current file are skipped. The name must be non-null, because length() is called on it
	 * first.
	 */
	public final void mergeAndDelete(final String sFilename)
	{
		if (sFilename.length() > 0)
		{
			boolean flagged = false;
			if (sFilename.length() > 0)
			{
				SharedPreferences sharedPreferences 
					= getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null)
					flagged = sharedPreferences.getBoolean("notfound_" + sFilename, false);
			}
			if (!flagged)
			{
				// A file is never merged into itself.
				if (!sFilename.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
					intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * Makes the map for sFilename current. A registered map is reused and rewired to this
	 * service's callbacks. Otherwise a fresh map is created, registered and loaded; with merge it
	 * starts with the current items.
	 */
	private void switchCache(final String sFilename, final boolean merge)
	{
		AudioCacheMap newCache = findCache(sFilename);
		if (newCache == null)
		{
			// Keeps the outgoing map so its items can still be copied after currentCache is
			// replaced.
			final AudioCacheMap heldCache = currentCache;
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			// the items already held are kept, and the loaded map takes them over on LOADED
			if (merge && heldCache != null)
				currentCache.mergeFrom(heldCache);
			currentCache.statusCallback = cacheStatusCallback;
			registerCache(sFilename, currentCache);
			// The new map is registered before the load starts, so findCache returns it while
			// the load runs.
			startLoad(sFilename); // start the load
		}
		else
		{
			// A registered map may have had its callbacks cleared by an earlier instance's
			// onDestroy, so it is wired to this instance again.
			newCache.deleteCallback = deleteCallback;
			newCache.statusCallback = cacheStatusCallback;
			// The identity check keeps a map from being merged into itself.
			if (merge && currentCache != null && newCache != currentCache)
			{
				// make sure that the new cache knows what items exist
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		// Set in both branches after the map is chosen. In the first branch the load is still
		// running at this point.
		currentFileName = sFilename;
	}

	/**
	 * The name must be non-null, and an empty name is ignored. Example: with currentFileName "a"
	 * and sFilename "b", the map for "a" is registered and saved, then switchCache("b", false)
	 * reuses or loads the map for "b" without copying the items of "a".
	 */
	public final void selectCache(final String sFilename)
	{
		if (sFilename.length() > 0)
		{
			if (currentCache != null)
			{
				if (sFilename.equals(currentFileName))
					return;
				// no cache file selected yet: merge the current items into the new cache
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					switchCache(sFilename, true);
					return;
				}
				// save the currently loaded cache map before switching
				registerCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			// Also reached when currentCache is null, when there is nothing to save or merge.
			switchCache(sFilename, false);
		}
	}

	/**
	 * True when the cache changed after the last successful save. lastChangeTime is bumped by every
	 * item status change and every finished load, but lastSaveTime only when the saver reports
	 * SAVED, so a cancelled or failed save leaves this true.
	 */
	private boolean hasPendingSave()
	{
		// the cache changed after the last save
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * The set is created on first use, and the end-event handlers set it back to null once it is
	 * empty, so every reader checks for null.
	 */
	private void markQueued(final String sKey)
	{
		if (queuedUrls == null)
			queuedUrls = new ArraySet<String>();
		queuedUrls.add(sKey);
	}
	
	/**
	 * Returns false for a null key and when nothing is queued.
	 */
	final boolean isQueued(final String sKey)
	{
		if (queuedUrls == null || sKey == null)
			return false;
		return queuedUrls.contains(sKey);
	}

	/**
	 * The AudioCache broadcasts below are what listeners of this service receive. Results from the
	 * downloader, saver, loader and updater are translated into them.
	 */
	final void broadcastDownloaded(final String url, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", url);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sent in place of DOWNLOADED when the requested URL is already cached and its file exists, so
	 * no download is started.
	 */
	private void broadcastAlreadyInCache(final String urlString, final String sToPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", urlString);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH", sToPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String sFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String sFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String sKey, final String sPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", sKey);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH", sPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error whose FILE extra is empty. It is used for failed saves and loads and for
	 * downloader errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorFor(final String key, final String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

    /** Called when the overall system is running low on memory */
	@Override
	public void onLowMemory()
	{
		// Only forwards to the base class; no cached map is released here.
		super.onLowMemory();
	}

	/**
	 * The receivers are unregistered first, so no late broadcast can reach a handler that
	 * dereferences currentCache after it is set to null below.
	 */
	@Override
	public void onDestroy()
	{	
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Reset before saveCurrentIfChanged, so startSave's duplicate-name check cannot block
			// the final save.
			pendingSaveName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver receiver is already unregistered, so this instance does not handle the result
		// of this save and lastSaveTime is not updated.
		saveCurrentIfChanged();

		// break connection between current cache and this service
		if (currentCache != null)
		{
			// The map may live on in the static registry. Clearing its callbacks stops it from
			// broadcasting or reporting deletions through this destroyed instance.
			currentCache.statusCallback = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	
	/**
	 * Shorthand for a download without overwrite, autoplay or pending intent; returns what
	 * enqueueDownload returns.
	 */
	public final boolean download(final String urlString)
	{
		return enqueueDownload(urlString, false, false, null);
	}

	/**
	 * Built once and reused, so each setContentText or setProgress call changes the shared builder
	 * and carries over into the next build. The notification is ongoing and alerts only once, so
	 * progress updates replace it without sound.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	//	url - the url of the remote audio file
	//	overwrite - true if an existing cached file should be downloaded again
	//  pending intent is sent when the download completes with autoplay set

	public final boolean enqueueDownload(final String urlString, 
		final boolean overwrite, final boolean autoPlay,
		final PendingIntent pendingIntent)
	{
		// already being downloaded
		if (isQueued(urlString))
			return true;

		// Uses the shared builder, so any progress bar set by an earlier PROGRESS update is still
		// part of this notification.
		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();

		// Returns false when there is no map, no URL or no connection. Returns true when the URL
		// is already queued (checked first, before any counting), already cached with its file
		// present, or handed to FileDownloader, so repeated requests for one URL raise
		// activeDownloads only once.
		if (currentCache == null || urlString == null || urlString.length() == 0)
			return false;

		// if it is already in the cache and the file exists, nothing needs to be downloaded
		if (!overwrite && currentCache.contains(urlString))
		{
			// If the entry exists but its file is gone, the code falls through and downloads
			// again, even without overwrite.
			final String sPath = currentCache.getPath(urlString);
			File file = new File(sPath);
			if (file.exists())
			{
				currentCache.setState(urlString, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(urlString, sPath);
				return true;
			}
		}

		// Offline requests return false without touching the map or the download count.
		if (!ConnectivityChecker.isConnected())
			return false;

		// Shown only once a download will start, so every count is lowered by its end event.
		showForegroundNotification(notification);
				
		// The state is set to QUEUED before the path is built, so listeners see the item as queued
		// as soon as a download is certain.
		currentCache.setState(urlString, CacheItem.CacheStatus.QUEUED);
		
		// Makes the map's directory, including any missing parents, before the target path inside
		// it is used.
		final String directoryPath = currentCache.getDirectory();
		File location = new File(directoryPath);
		location.mkdirs();
		// The map builds the target path from the URL and stores it on the entry before the
		// downloader starts, so getItemPath already returns it while the download runs.
		final String sToPath = currentCache.buildPath(urlString);
		currentCache.setPath(urlString, sToPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", urlString);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH", currentCache.getPath(urlString));

		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY", autoPlay);
		// FileDownloaderReceiver reads this name back from each downloader broadcast to decide
		// whether the result applies to the current map or has to be recorded by
		// AudioCacheUpdater.
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TIMESTAMP", System.currentTimeMillis());

		if (pendingIntent != null)
			intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY_INTENT"
			, pendingIntent);

		// With overwrite the existing-file check above is skipped and the downloader fetches the
		// file again.
		intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.OVERWRITE", overwrite);

		// set any unacceptable mime types here
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.UNACCEPTABLE_MIME_TYPES",
			unacceptableTypes);
	
		startService(intent);
		// Marked only after the downloader has been started. isQueued lets a second request for
		// this URL return early and lets the end events lower activeDownloads.
		markQueued(urlString);
		return true;
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items get a CANCEL request. The downloader's CANCELLED broadcast
	 * then sets the state and lowers the count, so nothing changes here directly.
	 */
	public final void cancelDownload(final String key)
	{
		if (currentCache == null || key == null || key.length() == 0)
			return;
		CacheItem.CacheStatus cacheStatus = currentCache.getState(key);
		if (cacheStatus != CacheItem.CacheStatus.QUEUED && 
			cacheStatus !=  CacheItem.CacheStatus.DOWNLOADING)
			return; // no reason to cancel the download
		Intent cancelDownloadIntent = new Intent("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.action.CANCEL",
			null, getApplicationContext(), FileDownloader.class);
		cancelDownloadIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", key);
		cancelDownloadIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TIMESTAMP", System.currentTimeMillis());
		cancelDownloadIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(cancelDownloadIntent);
	}
	
	/**
	 * Returns true once an item held by the map has been handled, even while its file delete is
	 * still running, and false with no map, an empty key, no connection, or a key the map does not
	 * contain. An entry without a path is left as it is but still returns true.
	 */
	public final boolean deleteCached(final String key)
	{
		if (currentCache != null && key != null && key.length() > 0)
		{
			// only deal with items that are registered in the cache
			if (ConnectivityChecker.isConnected()
				&& currentCache.contains(key))
			{
				String path = currentCache.getPath(key);
				if (path != null && path.length() > 0)
				{
					final File file = new File(path);
					if (file.exists())
					{
						// Runs when FileDeleteTask finishes. On success the entry stays in the map
						// with its flag cleared and its state READY, the same as the missing-file
						// case below.
						FileDeleteTask.DeleteResultCallback deleteFileCallback=
							new FileDeleteTask.DeleteResultCallback()
						{
							@Override
							public void onDeleteResult(boolean result)
							{
								if (result)
								{
									// mark the item as deleted in the cache
									currentCache.setFlag(key, false);
									currentCache.setState(key, CacheItem.CacheStatus.READY);

									broadcastDeleted(key, path);
								}
								else
									broadcastErrorFor(key,getString(R.string.unable_to_delete_file, path));
							}
						};

						FileDeleteTask deleteFileTask = new FileDeleteTask(deleteFileCallback);
						deleteFileTask.execute(path);
					}
					else
					{
						// The file is already gone, so the entry is reset without a delete task
						// and without a DELETED broadcast.
						currentCache.setFlag(key, false);
						currentCache.setState(key, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the accessors below act on the current map and fall back to "", false,
	 * CacheItem.empty() or doing nothing when there is none, as after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		if (currentCache != null)
			return currentCache.getDirectory();
		return "";
	}
	
	public final CacheItem getCacheItem(final String key)
	{
		if (currentCache != null)
			return currentCache.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(final String key)
	{
		if (currentCache != null)
			return currentCache.hasEntry(key);
		return false;
	}
	
	public final boolean containsItem(final String key)
	{
		if (currentCache != null)
			return currentCache.contains(key);
		return false;
	}
	
	public final void setItemFlag(final String key, final boolean ready)
	{
		if (currentCache != null)
			currentCache.setFlag(key, ready);
	}

	public final void setItemSize(final String key, final int size)
	{
		if (currentCache != null)
			currentCache.setSize(key, size);
	}

	public final void setItemState(final String key, final CacheItem.CacheStatus state)
	{
		if (currentCache != null)
			currentCache.setState(key, state);
	}

	public final void setItemSizeAndState(final String key, final int size, final CacheItem.CacheStatus state)
	{
		if (currentCache != null)
			currentCache.setSizeAndState(key, size, state);
	}
	
	public final String getItemPath(final String key)
	{
		if (currentCache != null)
			return currentCache.getPath(key);
		return "";
	}
	
	public final String getItemKey(final String path)
	{
		if (currentCache != null)
			return currentCache.getKey(path);
		return "";
	}

	/**
	 * Translates FileDownloader broadcasts. A result is applied when its cache file name matches
	 * currentFileName or the current map already has the URL, and the queue and activeDownloads
	 * change only for the current file or for a URL in queuedUrls.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUDIO_CACHE_FILENAME");
			// False when the extra is missing, so such a result is applied only if the current map
			// already has the URL.
			boolean isCurrFile = fileName != null && fileName.equals(currentFileName);
			if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0)
				{
					// currentCache is not null here, because onDestroy unregisters this receiver
					// before it clears the map.
					if (isCurrFile || currentCache.hasEntry(urlString))
					{
						// change to downloading state
						String pathString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH");
						currentCache.setState(urlString, CacheItem.CacheStatus.DOWNLOADING);
	
						// A download started for another cache file may reach here. Marking it
						// queued makes its end event take the branch that removes it from the
						// queue and lowers the count.
						markQueued(urlString); // ensure that it is queued
	
						Intent forwardIntent = new Intent();
						forwardIntent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.DOWNLOADING");
						forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
						forwardIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI", urlString);
						forwardIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH", pathString);
						localBroadcastManager.sendBroadcast(forwardIntent);
					}
				}
			}
	
			// Not an else: DOWNLOADING is handled above, and this begins the chain for the end and
			// progress events.
			if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
	
				if (urlString != null && urlString.length() > 0)
				{
					if (isCurrFile || currentCache.hasEntry(urlString))
					{
						String sToPath = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH");
	
						// new cache entry added or existing marked as downloaded
						currentCache.setFlag(urlString, true );
						currentCache.setState(urlString, CacheItem.CacheStatus.DOWNLOADED);
						
						// AUTOPLAY has an effect only together with a pending intent; a pending
						// intent that has been cancelled is ignored.
						if (intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						
						// Computed before the URL is removed below, because isQueued would be
						// false afterwards. Example: a queued URL of another file gives 1, so
						// activeDownloads drops; an unqueued URL of another file gives 0.
						int decrementCount = isCurrFile || isQueued(urlString) ? 1 : 0;
						if (queuedUrls != null)
						{
							queuedUrls.remove(urlString);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						
						broadcastDownloaded(urlString, sToPath);
						
						if (decrementCount > 0)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// The last open download has ended, so a changed map is written
								// now rather than waiting for onDestroy.
								saveCurrentIfChanged();
								
								final boolean removeNotification = true;
								stopForeground(removeNotification);
							}
						}
					}
	
					// Runs whether or not the block above did. When the URL of another file is
					// also in the current map, it was already dequeued above, so the updater's
					// later SAVED reply only re-broadcasts DOWNLOADED and does not lower the count
					// again.
					if (!isCurrFile)
					{
						// the download belongs to another cache file, let the updater record it there
						String path = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH");
					
						if (fileName != null && !fileName.isEmpty() 
							&& urlString != null && !urlString.isEmpty()
							&& path != null && !path.isEmpty())
						{
							Intent updateIntent = new Intent(
								"com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(),
								AudioCacheUpdater.class);
							if (intent != null)
							{
								// Copies the downloader's extras, including AUTOPLAY and
								// AUTOPLAY_INTENT, into the update request before the cache name,
								// key and path are set.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUDIO_CACHE_FILENAME"
								, fileName);
							updateIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.KEY", urlString);
							updateIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0)
				{
					if (isCurrFile || currentCache.hasEntry(urlString))
					{
						// A missing byte count defaults to 0.
						long bytesTransferred = intent.getLongExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.PROGRESS_BYTES", 0);
						long totalFileBytes = intent.getLongExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TOTAL_BYTES", 0);
	
						String filePath = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.TO_PATH");
	
						// use the last part of the file path for the notification text
						String fileLabel = "";
						if (filePath != null)
						{
							// Takes the text after the last separator, for example
							// "music/track.mp3" gives "track.mp3". A backslash is looked for only
							// when there is no slash, and a path without either is shown whole.
							int lastPos = filePath.lastIndexOf('/');
							if (lastPos < 0)
								lastPos = filePath.lastIndexOf('\\');
							if (lastPos >= 0)
								fileLabel = filePath.substring(lastPos + 1); // chop off / or \
							else
								fileLabel = filePath;
						}
	
						// The file label and progress are set on the shared builder, so they also
						// appear in the next notification it builds.
						Notification notification = getNotificationBuilder()
							.setContentText(fileLabel)
							.setProgress((int) totalFileBytes, (int) bytesTransferred, false)
							.build();
	
						// fire off an update to the notification
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0)
				{
					if (isCurrFile || currentCache.hasEntry(urlString))
					{
						// The entry stays in the map with state CANCELLED; only its state changes.
						currentCache.setState(urlString, CacheItem.CacheStatus.CANCELLED);
	
						if (isCurrFile || isQueued(urlString))
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(urlString);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								
								final boolean removeNotification = true;
								stopForeground(removeNotification);
							}
						}
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.FileDownloader.broadcast.ERROR".equals(action))
			{
				String urlString = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FROM_URI");
				if (urlString != null && urlString.length() > 0)
				{
					if (isCurrFile || currentCache.hasEntry(urlString))
					{
						// The entry stays in the map with state ERROR.
						currentCache.setState(urlString, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.ERROR_MESSAGE");
						// Without a message, a generic error with an empty FILE extra is sent;
						// otherwise the message is forwarded together with the URL.
						if (errorMessage == null || errorMessage.length() == 0)
							broadcastError();
						else // forward the error message from the downloader
						{
							Intent forwardIntent = new Intent();
							forwardIntent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.ERROR");
							forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
							forwardIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.ERROR_MESSAGE", errorMessage);
							forwardIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILE", urlString);
							localBroadcastManager.sendBroadcast(forwardIntent);
						}
						// The queue and count are handled as for a cancellation, so a failed
						// download also releases the foreground notification once it is the last
						// open one.
						if (isCurrFile || isQueued(urlString)) // must occur only if it was queued
						{
							if (queuedUrls != null)
							{
								queuedUrls.remove(urlString);
								if (queuedUrls.isEmpty())
									queuedUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentIfChanged();
								
								final boolean removeNotification = true;
								stopForeground(removeNotification);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheSaver results only for the name in pendingSaveName. Each matching outcome
	 * clears it and starts a deferred load, if one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				if (sFilename != null && sFilename.equals(pendingSaveName))
				{
					// Only SAVED updates lastSaveTime, to the save's start, so a change made while it
					// ran still counts. After CANCELLED or ERROR the cache still counts as changed.
					lastSaveTime = saveStartTime; // before broadcast
					Intent forwardIntent = new Intent();
					forwardIntent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.SAVED");
					forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
					forwardIntent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME", sFilename);
					localBroadcastManager.sendBroadcast(forwardIntent);
					pendingSaveName = ""; // no longer pending
					
					if (deferredLoadName != null && deferredLoadName.length() > 0)
					{
						// perform the load
						startLoad(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				if (sFilename != null && sFilename.equals(pendingSaveName))
				{
					// lastSaveTime stays as it was, so the map still counts as changed.
					broadcastCancelled(sFilename);
					
					// reset
					pendingSaveName = "";
					
					// run a load that waited for this save
					if (deferredLoadName != null && deferredLoadName.length() > 0)
					{
						// perform the load
						startLoad(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				if (sFilename != null && sFilename.equals(pendingSaveName))
				{
					// report the failure
					broadcastError();
					pendingSaveName = "";
					
					// run a load that waited for this save
					if (deferredLoadName != null && deferredLoadName.length() > 0)
					{
						// perform the load
						startLoad(deferredLoadName);
						deferredLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results. Plain loads apply only when they are for pendingLoadName.
	 * Merge-and-delete loads fold another cache file into the current one and then remove that
	 * file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				
				if (sFilename != null && sFilename.length() > 0)
				{
					// Merge results are handled only in the first branch and never reach the
					// pendingLoadName branch, so they cannot clear a plain load that is still
					// running.
					final boolean mergeAndDelete = intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// A merge result for the current file is ignored.
						if (sFilename != null && sFilename.length() > 0 && !sFilename.equals(currentFileName))
						{
							// find this cache in the cache map
							AudioCacheMap cacheToDelete = findCache(sFilename);
							// With no map registered under the name, nothing is merged or deleted
							// and no LOADED is sent.
							if (cacheToDelete != null)
							{
								if (cacheToDelete != null)
								{
									cacheToDelete.deleteCallback = deleteCallback;
									cacheToDelete.statusCallback = cacheStatusCallback;
									// The loaded map is extended with the current items and takes
									// over as the current map. currentFileName is not changed, so
									// the merged map is registered under the current name and the
									// next save writes it to the current file.
									if (cacheToDelete != currentCache && currentCache != null)
									{
										// make sure that the loaded cache knows what items exist
										cacheToDelete.mergeFrom(currentCache);
									}
									currentCache = cacheToDelete;
									registerCache(currentFileName, currentCache);
								}
								
								// delete the merged cache file since it is no longer needed
								final File file = getFileStreamPath(sFilename);
								final String sPath = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask.DeleteResultCallback deleteFileCallback=
										new FileDeleteTask.DeleteResultCallback()
									{
										@Override
										public void onDeleteResult(boolean result){}
									};
	
									FileDeleteTask deleteFileTask = new FileDeleteTask(deleteFileCallback);
									deleteFileTask.execute(sPath);
								}
								// Flagged whether or not the file existed, so mergeAndDelete does
								// not request this name again.
								markNotFound(AudioCacheService.this, sFilename);
								
								// drop the merged cache from the registry
								if (sFilename != null && sFilename.length() > 0 && cacheRegistry != null)
								{
									// After this, only the current name maps to the merged map.
									cacheRegistry.remove(sFilename);
								}

								// Marks the map as changed so that a later save writes the merged
								// items to the current file.
								lastChangeTime = System.currentTimeMillis();
								// LOADED carries the name of the merged file, not the name of the
								// current one.
								broadcastLoaded(sFilename);
								return;
							}
						}
					}
					else if (sFilename.equals(pendingLoadName))
					{
						// switch over to the loaded cache and merge the current items into it
						switchCache(sFilename, true);
						
						if (sFilename.equals(deferredLoadName))
							deferredLoadName = "";
						// The newly current map counts as changed, so the next ONLY_IF_CHANGED
						// save writes it.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(sFilename); // broadcast the load
						pendingLoadName = ""; // no longer pending
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				// Only the pending name is cleared; the current map and currentFileName stay as
				// they are.
				if (sFilename != null && sFilename.equals(pendingLoadName))
				{
					broadcastCancelled(sFilename);
					
					// reset
					pendingLoadName = "";
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				
				final boolean mergeAndDelete = intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{
					// A missing merge file is flagged so mergeAndDelete stops asking for it. No
					// broadcast is sent.
					markNotFound(AudioCacheService.this, sFilename);
				}
				else if (sFilename != null && sFilename.equals(pendingLoadName))
				{
					// report the failure
					broadcastError();
					pendingLoadName = "";
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String sFilename = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILENAME");
				
				final boolean mergeAndDelete = intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.MERGE_AND_DELETE", false);
				// Merge errors are not flagged, so a later mergeAndDelete for the same name tries
				// again.
				if (mergeAndDelete)
				{
					// don't care about load errors for this file
				}
				else if (sFilename != null && sFilename.equals(pendingLoadName))
				{
					// report the failure
					broadcastError();
					pendingLoadName = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads recorded into other cache files. Only
	 * URLs still in queuedUrls lower activeDownloads, and a SAVED reply for an unqueued URL still
	 * re-broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String sToPath = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.PATH");
					
					// Autoplay works as in FileDownloaderReceiver, using the extras that were
					// copied into the update request.
					if (intent.getBooleanExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// don't care
							}
						}
					}

					if (isQueued(key))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}

						broadcastDownloaded(key, sToPath);

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							
							final boolean removeNotification = true;
							stopForeground(removeNotification);
						}
					}
					else broadcastDownloaded(key, sToPath);
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// Cancelled and failed updates only dequeue the key and lower the count; no
					// AudioCache broadcast is sent.
					if (isQueued(key))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							
							final boolean removeNotification = true;
							stopForeground(removeNotification);
						}
					}
				}
			}
			else if ("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isQueued(key))
					{
						if (queuedUrls != null)
						{
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentIfChanged();
							
							final boolean removeNotification = true;
							stopForeground(removeNotification);
						}
					}
				}
			}
		}
	}

	/**
	 * Lets other classes create maps with the same size argument this service uses.
	 */
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new LocalBinder for each bind, wrapping this instance so clients call its public
		// methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true; // allows onRebind
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Only forwards to the base class; removing the task neither stops downloads nor saves the
		// map here.
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Declared before currentCache, so it is already set when the currentCache initializer passes
	 * it to AudioCacheMap. Turns the map's per-item delete results into DELETED or ERROR
	 * broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() 
	{
		@Override
		public void onDeleteResult(String key, String path, boolean result ) 
		{
			if (result)
				broadcastDeleted(key, path);
			else
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built at construction with deleteCallback but no status callback, because
	 * cacheStatusCallback is assigned after this line. onCreate attaches the status callback.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
	
	/**
	 * Every map wired to this instance reports item status changes here. Each change marks the
	 * cache as changed for hasPendingSave, broadcasts STATUS_CHANGE with the enum name, and is
	 * passed on to externalStatusListener when one is set.
	 */
	private StatusCallback cacheStatusCallback = new StatusCallback()
	{
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.STATUS", status.name());
			intent.putExtra("com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.extra.FILE", fileName);
			localBroadcastManager.sendBroadcast(intent);

			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(fileName, status);
		}
	};
}
