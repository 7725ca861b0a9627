/*
 * Handles only SET_DOWNLOADED: marks one key as cached at the given path and writes the whole map
 * to the named file. A registered map is changed in place, so the change shows in memory too.
 * Otherwise the file is read into a new map, or an empty map is started when there is no file.
 */
package com.mirono.arisha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that name, else the file on disk, else a new map. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !"com.mirono.arisha.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra("com.mirono.arisha.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mirono.arisha.extra.KEY");
		Intent broadcast;
		try {
			AudioCacheMap audioCache = AudioCacheService.getMap(fileName);
			if (audioCache == null) {
				audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				// Checking first keeps an absent file from counting as an error; save then creates
				// it.
				if (getFileStreamPath(fileName).exists())
					audioCache.load(this, fileName);
			}
			// Both setters create the item when the key is missing.
			audioCache.setPath(key, intent.getStringExtra("com.mirono.arisha.extra.PATH"));
			audioCache.setCached(key, true);
			audioCache.save(this, fileName);
			broadcast = new Intent("com.mirono.arisha.AudioCacheUpdater.broadcast.SAVED");
			// Copies every extra of the request, key and path included, onto the reply.
			broadcast.putExtras(intent);
		} catch (IOException | JSONException e) {
			broadcast = new Intent("com.mirono.arisha.AudioCacheUpdater.broadcast.ERROR");
			broadcast.putExtra("com.mirono.arisha.extra.KEY", key);
		}
		broadcast.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
