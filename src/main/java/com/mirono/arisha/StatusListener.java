/*
 * The listener gets the item's uri and its new CacheItem.Status.
 */
package com.mirono.arisha;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener
{
	void onStatusChanged(String uri, CacheItem.Status status);
}
