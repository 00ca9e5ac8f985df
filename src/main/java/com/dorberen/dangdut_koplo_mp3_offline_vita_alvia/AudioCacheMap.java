/*
 * Holds the audio cache as an access-ordered map from URL to CacheItem. Every lookup moves an
 * entry to the newest end, and trim drops entries from the eldest end once maxSize is passed,
 * deleting their files. All reads and writes of items lock the map itself, and setters create
 * missing entries through entry, which may trim at once. save writes the entries eldest first and
 * load reads them back in that order, so the recency order survives a round trip.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items keyed by URL, least recently used first. Past maxSize the eldest entries
 * are dropped and their files deleted. save and load write and read the cache file (the app's
 * private file of that name); the saver, loader and updater services run them off the main thread.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleteResult(String key, String path, boolean result);
	}

	/**
	 * With maxSize 0, every entry that entry() adds is trimmed straight away, so setters on EMPTY
	 * change a detached item and the map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusCallback statusCallback;
	public DeleteCallback deleteCallback;

	private final int maxSize;
	/**
	 * The third argument true orders iteration by access, eldest first; get and put move a key to
	 * the end, while containsKey does not.
	 */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
	{
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	/** any entry for the key */
	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	/** an entry whose file is downloaded */
	public synchronized boolean contains(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.flag;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields a fresh item that is not stored, so changing it has no effect on
		// the map.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheStatus getState(String key)
	{
		return getItem(key).state;
	}

	public String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized String getKey(String path)
	{
		for (Map.Entry<String,CacheItem> entry : items.entrySet())
			if (entry.getValue().path.equals(path))
				return entry.getKey();
		return "";
	}

	public synchronized void setState(String key, CacheItem.CacheStatus state)
	{
		CacheItem item = entry(key);
		// An unchanged state returns early, so statusCallback only hears real changes.
		if (item.state == state)
			return;
		item.state = state;
		if (statusCallback != null)
			statusCallback.onStatusChanged(key, state);
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		entry(key).flag = flag;
	}

	public synchronized void setSize(String key, int size)
	{
		entry(key).size = size;
	}

	public synchronized void setSizeAndState(String key, int size, CacheItem.CacheStatus state)
	{
		setSize(key, size);
		setState(key, state);
	}

	public synchronized void setPath(String key, String path)
	{
		entry(key).path = path;
	}

	/** the folder of the cached audio files */
	public String getDirectory()
	{
		return new File(Audioplayer_Application.context.getFilesDir(), "audio").getPath();
	}

	/** a file in getDirectory for the key, named after the URL's last segment */
	public String buildPath(String key)
	{
		// The hex hash keeps two URLs with the same last segment apart. For example, a key whose
		// hashCode is 255 and whose last segment is song.mp3 gives ff_song.mp3; a negative hash
		// gives eight hex digits.
		String name = Integer.toHexString(key.hashCode()) + "_" + Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), name).getPath();
	}

	/** takes over the other map's items; they replace this map's items of the same keys */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String,CacheItem> otherItems;
		synchronized (other)
		{
			// The other map is copied under its own lock and merged under this one, so the two
			// locks are never held together.
			otherItems = new LinkedHashMap<String,CacheItem>(other.items);
		}
		synchronized (this)
		{
			items.putAll(otherItems);
			trim();
		}
	}

	public synchronized void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			out.writeInt(items.size());
			for (Map.Entry<String,CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeInt(item.size);
				out.writeBoolean(item.flag);
				out.writeUTF(item.state.name());
			}
		}
	}

	/** FileNotFoundException when there is no such file */
	public synchronized void load(Context context, String filename) throws IOException
	{
		try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
		{
			// Items go into the existing map through entry, so loaded items join or overwrite the
			// current ones, and trim may drop the eldest as they arrive.
			for (int count = in.readInt(); count > 0; --count)
			{
				CacheItem item = entry(in.readUTF());
				item.path = in.readUTF();
				item.size = in.readInt();
				item.flag = in.readBoolean();
				item.state = CacheItem.CacheStatus.valueOf(in.readUTF());
			}
		}
	}

	private CacheItem entry(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim()
	{
		Iterator<Map.Entry<String,CacheItem>> iterator = items.entrySet().iterator();
		// The loop stops when the map is back at maxSize or the iterator is exhausted; the
		// iterator starts at the least recently used entry.
		while (items.size() > maxSize && iterator.hasNext())
		{
			Map.Entry<String,CacheItem> eldest = iterator.next();
			iterator.remove();
			File file = new File(eldest.getValue().path);
			// An empty or missing path is not a file, so nothing is deleted and deleteCallback is
			// not called.
			if (file.isFile())
			{
				boolean deleted = file.delete();
				if (deleteCallback != null)
					deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
			}
		}
	}
}
