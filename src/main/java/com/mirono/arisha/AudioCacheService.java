/*
 * Keeps audio download state in an Android service: a current cache map of items keyed by uri,
 * plus a static registry of maps keyed by cache file name. Clients call the CacheApi methods or
 * send start intents. Downloads, loads, saves and cross-file updates are handed to other started
 * services, and their local broadcasts are handled by the four inner receivers. Those receivers
 * update item status, the pending set and the foreground count, then re-broadcast results under
 * this service's own actions. A save runs when changedTime is newer than savedTime: when the last
 * foreground download ends, when switching files, on request and on destroy.
 */
package com.mirono.arisha;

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

public class AudioCacheService extends Service implements CacheApi
{
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM are accepted there but do nothing.
	 */
	public static final String ACTION_START = "com.mirono.arisha.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE = "com.mirono.arisha.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.mirono.arisha.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.mirono.arisha.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mirono.arisha.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mirono.arisha.AudioCache.action.DELETE";

	/**
	 * Every broadcast below carries the DEFAULT category, so any receiving filter must add it too,
	 * because an intent matches only when all of its categories are in the filter.
	 */
	public static final String BROADCAST_PREFIX = "com.mirono.arisha.AudioCache.broadcast.";
	public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

	/**
	 * EXTRA_FILE carries an item uri in status and error broadcasts, while EXTRA_FILENAME carries
	 * a cache file name.
	 */
	public static final String EXTRA_FROM_URI = "com.mirono.arisha.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mirono.arisha.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mirono.arisha.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.mirono.arisha.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILENAME = "com.mirono.arisha.extra.FILENAME";
	public static final String EXTRA_OVERWRITE = "com.mirono.arisha.extra.OVERWRITE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mirono.arisha.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUTOPLAY = "com.mirono.arisha.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mirono.arisha.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_FILE = "com.mirono.arisha.extra.FILE";
	public static final String EXTRA_STATUS = "com.mirono.arisha.extra.STATUS";

	/**
	 * Size argument given to every AudioCacheMap this class creates.
	 */
	public static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Holds boolean flags named "notfound_" plus a cache file name; markNotFound writes them and
	 * mergeCache reads them to skip those files.
	 */
	private static final String PREF_FILE = "AudioCacheService";
	private static final String PREFIX_NOTFOUND = "notfound_";

	/**
	 * Set in onCreate, and every broadcast method uses it, so no broadcast may be sent before
	 * onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;

	private StatusListener externalStatusListener;
	/**
	 * Attached to each map this service makes current, so every item status change marks the cache
	 * as changed and is re-broadcast as STATUS_CHANGE with the status name and uri.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
			// Moving changedTime past savedTime is what makes isChanged true and lets
			// saveCacheIfChanged start a save.
			changedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(BROADCAST_CATEGORY);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, uri);
			localBroadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(uri, status);
		}
	};

	/**
	 * Given to every map created or adopted here; a failed deletion becomes an ERROR broadcast
	 * with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced by setCurrentFile and by a merge load, and set to null in onDestroy, which is why
	 * the CacheApi methods check it for null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	/**
	 * Static, so it outlives one service instance; putMap creates it lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Each call raises foregroundCount by one and reuses one notification id, so repeated calls
	 * update a single notification. Each end-of-download handler lowers the count, and the service
	 * leaves the foreground only when the count reaches zero.
	 */
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the name's entry instead of storing it; null or empty names are ignored.
	 */
	public static void putMap(String fileName, AudioCacheMap audioCache)
	{
		if (fileName == null || fileName.length() <= 0)
			return;

		if (audioCacheMaps == null) {
			audioCacheMaps = new ConcurrentHashMap<>();
		}
		if (audioCacheMaps != null) {
			if (audioCache != null)
				audioCacheMaps.put(fileName, audioCache);
			else
				audioCacheMaps.remove(fileName);
		}
	}

	/**
	 * Returns null for an empty name, before any putMap call, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getMap(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return null;

		if (audioCacheMaps != null)
			return audioCacheMaps.get(fileName);
		else
			return null;
	}

	/**
	 * Static and given a context, so it only needs a Context to reach the preference file.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		editor.putBoolean(PREFIX_NOTFOUND + fileName, true);
		editor.apply();
	}

	private String currentFileName = "";
	private String pendingFileName = "";
	/**
	 * Name of the load in progress; startLoader refuses to start a second load for it. It is
	 * cleared by a LOADED for the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR for this
	 * name.
	 */
	private String loadingFileName;
	/**
	 * Starts AudioCacheLoader at most once per name while that load runs; for example, calling it
	 * twice with "a" before "a" is LOADED starts only one loader.
	 */
	final void startLoader(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		if (fileName.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		loadingFileName = fileName;
		startService(intent);

		if (fileName.equals(pendingFileName))
			pendingFileName = "";
	}

	/**
	 * Name and start time of the save in progress; the saver receiver reacts only to broadcasts
	 * for this name.
	 */
	private String savingFileName;
	private long savingTime;
	/**
	 * The map is registered under the file name before the saver service is started. savingTime
	 * records when the save began, and a SAVED broadcast later turns it into savedTime. Because
	 * this uses startForegroundService, on Android O and later the saver must enter the foreground
	 * soon after it starts.
	 */
	private void startSaver(String fileName, AudioCacheMap audioCache)
	{
		if (fileName == null || fileName.length() <= 0)
			return;
		if (audioCache == null)
			return;
		if (fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putMap(fileName, audioCache);
		intent.putExtra(EXTRA_FILENAME, fileName);
		savingFileName = fileName;
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Number of downloads that raised the foreground notification and have not yet ended; the
	 * handlers clamp it at zero.
	 */
	private int foregroundCount;

	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Makes fileName's map current and attaches this service's listeners to it. When saveOld is
	 * set, the previous current map's entries are merged in.
	 */
	private void setCurrentFile(String fileName, boolean saveOld)
	{
		AudioCacheMap audioCache = getMap(fileName);
		// With no map registered for this file, a fresh map becomes current at once, with the
		// previous map merged in when saveOld is set, and the loader fills the file's map. Its
		// LOADED broadcast calls back here with saveOld true, so entries added in the meantime
		// are merged in.
		if (audioCache == null) {
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			if (saveOld && previous != null)
				cacheMap.merge(previous);
			// Only the fresh map needs its status listener set here, since its delete listener
			// comes from the constructor.
			cacheMap.statusListener = statusListener;
			putMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			audioCache.deleteListener = deleteListener;
			audioCache.statusListener = statusListener;
			if (saveOld && cacheMap != null && audioCache != cacheMap)
				audioCache.merge(cacheMap);
			cacheMap = audioCache;
		}
		// currentFileName changes only after the map swap, so the receivers' fromCurrent test
		// follows the new map.
		currentFileName = fileName;
	}

	/**
	 * Does nothing when no change has happened since the last completed save.
	 */
	private void saveCacheIfChanged()
	{
		if (isChanged()) {
			saveCache(currentFileName);
		}
	}

	/**
	 * Handles FileDownloader events. An event counts when it is tagged with the current cache
	 * file, or when the current map already holds the uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.mirono.arisha.extra.AUDIO_CACHE_FILENAME");
			// Downloads are tagged with the current file name when they start, so this is false
			// for downloads begun before a file switch.
			final boolean fromCurrent = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
			if ("com.mirono.arisha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (fromCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the uri to the pending set lets later DOWNLOADED, CANCELLED and
						// ERROR events for it lower the foreground count.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.mirono.arisha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// The count is lowered only for downloads of the current file or pending ones,
					// so an event for a download this service never put in the foreground does not
					// lower it.
					boolean decrement = false;
					if (fromCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The caller's PendingIntent is sent once the file is cached; if it has
						// been cancelled, the exception is ignored.
						boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						if (fromCurrent || isPending(fromUri)) {
							decrement = true;
						}

						// The set is dropped to null when it empties; isPending and addPending
						// both handle null.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);
						// Reaching zero saves the map if it changed, then stopForeground(true)
						// also removes the progress notification.
						if (decrement) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// This branch also runs when the current map held the uri, so a download for
					// another file can update both the current map and, through the updater, its
					// own file.
					if (!fromCurrent) {
						// The download belongs to another cache file, so let the updater record it there
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFileName != null && audioCacheFileName.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.mirono.arisha.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mirono.arisha.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.mirono.arisha.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mirono.arisha.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			// Progress goes to the same notification id, so it updates the foreground
			// notification. Missing byte extras default to 0, which gives a bar with a maximum of
			// 0.
			if ("com.mirono.arisha.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (fromCurrent || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.mirono.arisha.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mirono.arisha.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// getFileName keeps only the last path part; for example,
					// "/data/cache/song.mp3" gives "song.mp3".
					String title = (path != null) ? getFileName(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Ends the download like DOWNLOADED does, with the same rule for lowering the count,
			// but sends no result broadcast.
			if ("com.mirono.arisha.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (fromCurrent || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (fromCurrent || isPending(fromUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mirono.arisha.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0
						&& (fromCurrent || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					// The downloader's message is forwarded when present; otherwise a generic
					// error with an empty EXTRA_FILE is sent.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(BROADCAST_CATEGORY);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();
					if (fromCurrent || isPending(fromUri)) {

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Every saver outcome clears savingFileName, so a later save of the same file is no longer
	 * blocked by startSaver's duplicate check.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mirono.arisha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// savedTime is set only here, so a cancelled or failed save leaves the cache
					// counted as changed. It is the time the save started, so changes made while
					// it ran still count as changed.
					savedTime = savingTime;
					broadcastSaved(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.mirono.arisha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					// A cancelled save leaves savedTime as it was, so the cache still counts as
					// changed and will be saved again.
					broadcastCancelled(fileName);
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.mirono.arisha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Normal loads only count for the current file; merge loads come from
	 * mergeCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mirono.arisha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Set on loads started by mergeCache.
				boolean merge = intent.getBooleanExtra("com.mirono.arisha.extra.MERGE_AND_DELETE", false);
				if (merge) {
					boolean done = false;
					if (fileName != null && fileName.length() > 0
							&& !fileName.equals(currentFileName)) {
						// The loaded map of the other file absorbs the current entries, becomes
						// current, and is registered under the current file name in place of the
						// old object.
						AudioCacheMap loadedCache = getMap(fileName);
						if (loadedCache != null) {
							if (loadedCache != null) {
								loadedCache.deleteListener = deleteListener;
								loadedCache.statusListener = statusListener;
								if (loadedCache != cacheMap && cacheMap != null)
									loadedCache.merge(cacheMap);
								cacheMap = loadedCache;
								putMap(currentFileName, cacheMap);
							}

							// delete actual file
							File file = getFileStreamPath(fileName);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean success) {
										// nothing to do once the merged file is gone
									}
								})).execute(path);
							}

							// mark it in case deleting yet fails
							markNotFound(AudioCacheService.this, fileName);

							// stop maintaining it in memory
							if (fileName != null && fileName.length() > 0
									&& audioCacheMaps != null) {
								audioCacheMaps.remove(fileName);
							}

							done = true;
						}
					}
					if (done) {
						// Bumping changedTime makes the merged map count as changed, so the next
						// save writes it under the current file name.
						changedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
					}
				} else {
					// A load that finishes after the file is no longer current is ignored here.
					if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingFileName))
							pendingFileName = "";
						changedTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			if ("com.mirono.arisha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			if ("com.mirono.arisha.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mirono.arisha.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is only flagged, so mergeCache does not try it
				// again; no error is broadcast.
				if (mergeAndDelete)
					markNotFound(AudioCacheService.this, fileName);
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			if ("com.mirono.arisha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.mirono.arisha.extra.MERGE_AND_DELETE", false);
				// Errors on merge loads are dropped silently; only a failure of the load in
				// progress is reported.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests forwarded for other cache files.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mirono.arisha.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.arisha.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mirono.arisha.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// can't do anything here, just ignore
							}
						}
					}

					// DOWNLOADED is broadcast either way, but only a pending key ends a foreground
					// download and lowers the count.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			// For non-pending keys a cancelled or failed update produces no broadcast at all.
			if ("com.mirono.arisha.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mirono.arisha.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mirono.arisha.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mirono.arisha.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Times in milliseconds. changedTime is set on status changes and loads, savedTime when a save
	 * completes, and isChanged compares the two.
	 */
	private long changedTime;
	private long savedTime;
	/**
	 * Uris of downloads started here or reported as downloading; null when empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so each setContentText or setProgress call changes later
	 * notifications too. This is why download resets the text to empty. The "audio_cache" channel
	 * it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	/**
	 * Package-level accessor for the same constant.
	 */
	static int defaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * @param path a file path or uri
	 * @return the value after the last slash, if any
	 *         or the original string if there is no slash
	 *         or an empty string if the string is null
	 */
	private static String getFileName(String path)
	{
		if (path == null)
			return "";
		// The backslash is tried only when there is no forward slash; for example, "a\\b.mp3"
		// gives "b.mp3", but "x/y\\z" gives "y\\z".
		int index = path.lastIndexOf('/');
		if (index < 0)
			index = path.lastIndexOf('\\');
		if (index >= 0)
			path = path.substring(index+1);
		return path;
	}

	/**
	 * For example, changedTime 1000 and savedTime 900 give true. Both start at 0, so nothing
	 * counts as changed before the first status change or load.
	 */
	private boolean isChanged()
	{
		return (changedTime > savedTime);
	}

	/**
	 * Adds the given uri to the set of pending downloads.
	 */
	private void addPending(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * @param uri an uri for a file to download
	 * @return true if the given uri is in the set of pending downloads
	 */
	final boolean isPending(String uri)
	{
		return (pendingDownloads != null
				&& uri != null
				&& pendingDownloads.contains(uri));
	}

	/**
	 * Each CacheApi delegate falls back to an empty result when cacheMap is null, as it is after
	 * onDestroy.
	 */
	@Override
	public final String getDirectory()
	{
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	@Override
	public final boolean hasItem(String uri)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(uri);
		return false;
	}

	@Override
	public final boolean isCached(String uri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(uri);
		return false;
	}

	@Override
	public final String getPath(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getPath(uri);
		return "";
	}

	@Override
	public final String getName(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getName(uri);
		return "";
	}

	@Override
	public final CacheItem getItem(String uri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(uri, status);
	}

	@Override
	public final void setCached(String uri, boolean ready) {
		if (cacheMap != null)
			cacheMap.setCached(uri, ready);
	}

	@Override
	public final void setStatusAt(String uri, int index, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatusAt(uri, index, status);
	}

	@Override
	public final void setDuration(String uri, int duration)
	{
		if (cacheMap != null)
			cacheMap.setDuration(uri, duration);
	}

	/**
	 * Switching files registers and saves the old map, then loads the new one with saveOld false,
	 * so the two files' entries stay apart.
	 */
	@Override
	public final void useCacheFile(String key)
	{
		if (key.length() <= 0)
			return;

		if (cacheMap != null) {
			// If the provided file is already the current one,
			// then we can stop here.
			if (key.equals(currentFileName))
				return;

			// With no current file yet, entries added before any file was chosen are carried over
			// into the first file's map.
			if (currentFileName == null || currentFileName.length() <= 0) {
				setCurrentFile(key, true);
				return;
			}

			// However, if this is a different file,
			// we need to save the previous one
			// before switching to the new one.
			putMap(currentFileName, cacheMap);
			saveCache(currentFileName);
		}

		setCurrentFile(key, false);
	}

	/**
	 * The actual merge happens when the loader's LOADED broadcast with MERGE_AND_DELETE arrives in
	 * the loader receiver.
	 */
	@Override
	public final void mergeCache(String key)
	{
		// Merge the given cache file into the current one,
		// unless it is known to be missing or is the current one.
		if (key.length() > 0) {
			boolean notFound = false;
			if (key.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean(PREFIX_NOTFOUND + key, false);
				}
			}
			if (!notFound && !key.equals(currentFileName)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, key);
				intent.putExtra("com.mirono.arisha.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean startDownload(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true when the uri is already pending, already cached, or a download was started.
	 * Returns false for a null or empty uri, a null map, or no network.
	 */
	@Override
	public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		if (isPending(uri)) {
			// If it is already pending,
			// we should not download it again
			return true;
		}

		// Foreground is entered only once a download is started below, so the count is not
		// raised when this returns false or finds the file already cached.
		if (cacheMap != null && uri != null && uri.length() > 0) {

			// Unless we are overwriting,
			// we try the file in the cache first
			// and we broadcast ALREADY_IN_CACHE if present
			if (!overwrite && cacheMap.isCached(uri)) {
				// A cached entry whose file has vanished falls through and is downloaded again.
				String toPath = cacheMap.getPath(uri);
				if ((new File(toPath)).exists()) {
					cacheMap.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(uri, toPath);
					return true;
				}
			}

			if (NetworkUtils.isAvailable()) {

				// Since we are downloading a file,
				// we first (re)set the notification,
				// with no text since that comes separately
				// with the progress indicated.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// The status is set to QUEUED before the downloader starts, so cancelDownload can
				// already cancel it.
				cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

				// If the cache dir is missing, we create it.
				(new File(cacheMap.getDirectory())).mkdirs();

				// This sets the path to where it will download the file eventually
				String toPath = cacheMap.createPath(uri);
				cacheMap.setPath(uri, toPath);

				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				// The current file name tags the download, which the downloader receiver compares
				// with currentFileName to decide fromCurrent.
				intent.putExtra("com.mirono.arisha.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mirono.arisha.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				intent.putExtra(EXTRA_OVERWRITE, false);
				// Lists text/html as a MIME type the downloader must not accept.
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mirono.arisha.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(intent);

				// Marked pending only after the downloader is started; a second call for this uri
				// then returns true at once.
				addPending(uri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Asks the downloader to cancel the download of the given uri,
	 * if it is queued or downloading.
	 */
	@Override
	public final void cancelDownload(String uri)
	{
		if (cacheMap == null)
			return;
		if (uri == null || uri.length() <= 0)
			return;
		CacheItem.Status status = cacheMap.getStatus(uri);
		if (status == CacheItem.Status.QUEUED
				|| status == CacheItem.Status.DOWNLOADING) {
			Intent intent = new Intent("com.mirono.arisha.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra("com.mirono.arisha.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mirono.arisha.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever the uri is marked cached, even if the path is empty or the background
	 * delete later fails. The delete runs on a FileDeleteTask, and its callback updates the map
	 * and sends DELETED or ERROR.
	 */
	@Override
	public final boolean deleteCached(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (cacheMap.isCached(uri)) {
				final String path = cacheMap.getPath(uri);
				if (path != null && path.length() > 0) {
					if ((new File(path)).exists()) {
						(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									cacheMap.setCached(uri, false);
									cacheMap.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						})).execute(path);
					} else {
						// File did not exist, so to be sure mark it not in cache
						cacheMap.setCached(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty EXTRA_FILE and no message, unlike broadcastErrorWithMessage.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorWithMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(BROADCAST_CATEGORY);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients receive this service wrapped in a ServiceBinder.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	/**
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, notifications posted to "audio_cache" are shown only once this
		// channel exists. It is created with low importance, hidden on the lock screen, with no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// Replaces the shared EMPTY map as well as null, so status updates always go to a map this
		// service owns.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		cacheMap.statusListener = statusListener;

		// Each receiver is created and registered only once per instance, and the saving and
		// loading names are reset along with it.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.mirono.arisha.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mirono.arisha.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mirono.arisha.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mirono.arisha.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mirono.arisha.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(BROADCAST_CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mirono.arisha.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mirono.arisha.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mirono.arisha.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mirono.arisha.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mirono.arisha.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mirono.arisha.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mirono.arisha.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mirono.arisha.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mirono.arisha.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mirono.arisha.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(BROADCAST_CATEGORY);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.  The
	 * service should clean up any resources it holds (threads, registered
	 * receivers, etc) at this point.  Upon return, there will be no more calls
	 * in to this Service object and it is effectively dead.  Do not call this method directly.
	 */
	@Override
	public void onDestroy() {

		// Receivers are unregistered first, so no broadcast reaches this instance while it tears
		// down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Saving comes before clearing the map, because the save needs the map.
		saveCacheIfChanged();

		// A map can stay in the static registry after this instance dies, so its listeners are
		// cleared to stop it calling back into this service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * <p>Called by the system every time a client explicitly starts the service by calling
	 * {@link android.content.Context#startService}, providing the arguments it supplied and a
	 * unique integer token representing the start request.  Do not call this method directly.</p>
	 *
	 * @param intent  The Intent supplied to {@link android.content.Context#startService},
	 *                as given.
	 * @param flags   Additional data about this start request.  Currently either
	 *                0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
	 * @param startId A unique integer representing this specific request to
	 *                start.  Use with {@link #stopSelfResult(int)}.
	 * @return see {@link #START_STICKY}, {@link #START_NOT_STICKY},
	 * {@link #START_REDELIVER_INTENT}, and {@link #START_STICKY_COMPATIBILITY}.
	 * @see android.app.Service#START_CONTINUATION_MASK
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given; with
		// neither, startSaver and startLoader ignore the empty name. SAVE_CACHE saves
		// unconditionally unless ONLY_IF_CHANGED is set. START_NOT_STICKY keeps the system from
		// restarting the service with a null intent after it is killed.
		String action = intent.getAction();

		if (action.equals(AudioCacheService.ACTION_START)) {
			// nothing to do
		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isChanged()) {
				saveCache(fileName);
			}
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
				fileName = currentFileName;
			startLoader(fileName);
		}
		else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
			// nothing to do
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
