/*
 * Runs on the IntentService worker thread: builds an empty map of the default size, fills it from
 * the named cache file and, only when that read succeeds, registers it with AudioCacheService
 * under the file name. A local broadcast then reports the outcome, carrying the file name and the
 * caller's MERGE_AND_DELETE flag back to whoever listens.
 */
package com.mirono.arisha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService and reports LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try {
			// A fresh map per request, so a failed read never leaves a half-filled map registered.
			AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			audioCache.load(this, fileName);
			AudioCacheService.putMap(fileName, audioCache);
			action = "com.mirono.arisha.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this clause must stay ahead of the next
			// one for a missing file to be told apart from a broken one.
			action = "com.mirono.arisha.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			action = "com.mirono.arisha.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcast.putExtra("com.mirono.arisha.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mirono.arisha.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
