/*
 * Keeps a CacheItem per uri in a LinkedHashMap ordered by access, so the least recently used entry
 * sits first. Setters create items on demand through item(), and each insertion of a new key can
 * evict that first entry once the size passes maxSize. load and save move path, cached and
 * duration to and from a JSON file in the app's files folder, while status and index live only in
 * memory. Public methods lock on the map itself; merge also briefly locks the other map.
 */
package com.mirono.arisha;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps uris to cache items in least-recently-used order. Past maxSize the eldest entry is dropped,
 * and its file deleted when it was cached. Synchronized, since loader, saver and updater use maps
 * on their worker threads.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any entry added is dropped right after it is added, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public StatusListener statusListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The true flag gives access order: get in isCached, getPath and getItem moves the entry
		// to the end, while hasItem's containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after each insertion of a new key; with maxSize 2, adding a third uri
				// removes the one touched longest ago.
				if (size() <= maxSize)
					return false;
				CacheItem item = eldest.getValue();
				if (item.cached) {
					boolean success = (new File(item.path)).delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, success);
				}
				// The entry is removed even when deleting its file failed; the listener then gets
				// success false.
				return true;
			}
		};
	}

	/**
	 * @return the item of the uri, created when missing
	 */
	private CacheItem item(String uri)
	{
		// Not synchronized itself: every caller is a synchronized method that already holds the
		// lock.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	/**
	 * @return the path of the uri's file, "" when none
	 */
	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item.path : "";
	}

	/**
	 * @return the file name of the uri's path
	 */
	public synchronized String getName(String uri)
	{
		return (new File(getPath(uri))).getName();
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	/**
	 * Sets the status, creating the item when missing; the status listener hears of a change.
	 */
	public synchronized void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = item(uri);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setStatusAt(String uri, int index, CacheItem.Status status)
	{
		item(uri).index = index;
		setStatus(uri, status);
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	public synchronized void setDuration(String uri, int duration)
	{
		item(uri).duration = duration;
	}

	public synchronized void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	/**
	 * @return the folder that downloaded files go to
	 */
	public String getDirectory()
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		return (new File(music, "AudioCache")).getAbsolutePath();
	}

	/**
	 * @return a path in the cache folder named after the uri's last segment, which no other uri of
	 *         this map uses
	 */
	public synchronized String createPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		// A uri without a last segment gets the hex of its hash code as file name.
		if (name == null || name.length() <= 0)
			name = Integer.toHexString(uri.hashCode());
		String path = (new File(getDirectory(), name)).getAbsolutePath();
		// Numbers from 2 up until the path is free: if song.mp3 belongs to another uri, 2_song.mp3
		// is tried, then 3_song.mp3.
		for (int n = 2; isPathOfOther(uri, path); n++)
			path = (new File(getDirectory(), n + "_" + name)).getAbsolutePath();
		return path;
	}

	private boolean isPathOfOther(String uri, String path)
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The uri's own item does not count, so a uri that already holds the plain path gets
			// that path back.
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
				return true;
		}
		return false;
	}

	/**
	 * Takes the other map's items that this one lacks, and those cached there but not here.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		// The other map is copied under its own lock, which is released before this one is taken,
		// so the two locks are never held together.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				// The other map's item objects are put as they are; each put of a new key may
				// evict this map's eldest entry.
				if (mine == null || (entry.getValue().cached && !mine.cached))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Reads the entries of a cache file in the files folder.
	 */
	public synchronized void load(Context context, String fileName) throws IOException, JSONException
	{
		StringBuilder text = new StringBuilder();
		// Lines are joined without their breaks; JSON treats breaks between tokens as space, so
		// the parse is unaffected.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null; )
				text.append(line);
		}
		JSONObject json = new JSONObject(text.toString());
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			// Throws JSONException when an entry is not an object; entries read before it stay in
			// the map.
			JSONObject entry = json.getJSONObject(uri);
			// Existing items are updated in place and keep their status and index; uris missing
			// from the file stay as they are.
			CacheItem item = item(uri);
			// Missing fields fall back to an empty path, false and 0.
			item.path = entry.optString("path", "");
			item.cached = entry.optBoolean("cached");
			item.duration = entry.optInt("duration");
		}
	}

	/**
	 * Writes the entries to a cache file in the files folder.
	 */
	public synchronized void save(Context context, String fileName) throws IOException
	{
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				JSONObject item = new JSONObject();
				item.put("path", entry.getValue().path);
				item.put("cached", entry.getValue().cached);
				item.put("duration", entry.getValue().duration);
				json.put(entry.getKey(), item);
			}
		} catch (JSONException e) {
			// Wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier content of the file.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
