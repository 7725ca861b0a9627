/*
 * Plain mutable record whose public fields AudioCacheMap reads and writes; a new item is READY and
 * uncached, with an empty path and index -1.
 */
package com.mirono.arisha;

/**
 * One entry of an audio cache map: where the file is, whether it is there, and its status.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String path = "";
	public boolean cached;
	public Status status = Status.READY;
	public int duration;
	/**
	 * The list index given with the last setStatusAt, -1 when none.
	 */
	public int index = -1;

	/**
	 * @return a new item for a uri that no map holds
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
