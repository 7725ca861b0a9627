/*
 * Declares per-uri queries and setters with the same shapes as AudioCacheMap's, plus calls that
 * pick or merge a cache file by key and that start, cancel or delete downloads.
 */
package com.mirono.arisha;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache: items of the current cache map, downloads and
 * the cache file in use.
 */
public interface CacheApi
{
	String getDirectory();

	boolean hasItem(String uri);

	boolean isCached(String uri);

	String getPath(String uri);

	String getName(String uri);

	CacheItem getItem(String uri);

	void setStatus(String uri, CacheItem.Status status);

	void setCached(String uri, boolean ready);

	void setStatusAt(String uri, int index, CacheItem.Status status);

	void setDuration(String uri, int duration);

	void useCacheFile(String key);

	void mergeCache(String key);

	boolean startDownload(String uri);

	boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String uri);

	boolean deleteCached(String uri);
}
