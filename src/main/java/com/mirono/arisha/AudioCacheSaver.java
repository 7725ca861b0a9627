/*
 * Writes a map already registered with AudioCacheService back to its cache file on the
 * IntentService worker thread, then broadcasts SAVED or ERROR with the file name. Every start
 * first puts the service in the foreground with the notification from foregroundNotification,
 * which AudioCacheUpdater shows as well.
 */
package com.mirono.arisha;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file and reports SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they run in the foreground.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread for every start, before super queues the intent for
		// onHandleIntent.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap audioCache = AudioCacheService.getMap(fileName);
		// ERROR is the default; it stands when no map is registered under the name or when save
		// throws.
		String action = "com.mirono.arisha.AudioCacheSaver.broadcast.ERROR";
		if (audioCache != null) {
			try {
				audioCache.save(this, fileName);
				action = "com.mirono.arisha.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
