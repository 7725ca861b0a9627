/*
 * Handles its queue one request at a time on a worker thread, fetching the request's uri over
 * HttpURLConnection into a .part file that is renamed to the target path once complete. Cancels
 * bypass the queue: onStartCommand records them in cancelTimes on the main thread, and the worker
 * checks that map before starting and after every chunk. Every reply is a local broadcast that
 * copies all request extras, so receivers can match it to its request.
 */
package com.mirono.arisha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per start intent, in order, and reports DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.mirono.arisha.FileDownloader.action.CANCEL";
	private static final String EXTRA_TIMESTAMP = "com.mirono.arisha.extra.TIMESTAMP";

	/**
	 * The time of the latest cancel of each uri. Written on the main thread, read by the worker.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A cancel acts at once, on the running download and on queued ones requested before it.
		// The intent still goes to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// A cancel without a timestamp counts as made now.
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @return true when a cancel for the request's uri came at or after the request
	 */
	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// A request without a timestamp counts as time 0, so any recorded cancel covers it.
		// Example: a request stamped 1000 and a cancel at 1500 gives 1000 <= 1500, cancelled; a
		// request stamped 2000 after that cancel still runs.
		return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
	}

	/**
	 * @return a broadcast with the given action that carries the request's extras
	 */
	private Intent reply(Intent request, String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message)
	{
		broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.ERROR")
				.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		// Cancel intents were acted on in onStartCommand; here they only pass through the queue.
		if (request == null || ACTION_CANCEL.equals(request.getAction()))
			return;
		if (isCancelled(request)) {
			broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.CANCELLED"));
			return;
		}
		broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.DOWNLOADING"));
		File toFile = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The target path is replaced only by a complete download, never by a partial one.
		File partFile = new File(toFile.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) (new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI))).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra("com.mirono.arisha.extra.UNACCEPTABLE_MIME_TYPES");
			// Any code outside 200 to 299 ends the request with an ERROR naming it, such as HTTP
			// 404.
			if (code < 200 || code > 299) {
				broadcastError(request, "HTTP " + code);
				return;
			}
			// Parameters are cut off before comparing: text/html; charset=utf-8 is checked as
			// text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				broadcastError(request, "Unacceptable type " + type);
				return;
			}
			// -1 when the server sends no length; receivers get it as is in TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[65536];
				// read returns -1 at the end of the stream, which stops the loop, as does a cancel
				// seen after the last chunk.
				for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// One PROGRESS broadcast per chunk of up to 64 KiB, carrying the running
					// total.
					broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.mirono.arisha.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.mirono.arisha.extra.TOTAL_BYTES", totalBytes));
					cancelled = isCancelled(request);
				}
			}
			if (cancelled) {
				partFile.delete();
				broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.CANCELLED"));
			} else if (partFile.renameTo(toFile)) {
				broadcast(reply(request, "com.mirono.arisha.FileDownloader.broadcast.DOWNLOADED"));
			} else {
				// renameTo reports failure by returning false rather than throwing, so a failed
				// move is reported here and the part removed.
				partFile.delete();
				broadcastError(request, "Unable to write " + toFile);
			}
		} catch (IOException e) {
			// Also covers a malformed uri, since MalformedURLException is an IOException.
			partFile.delete();
			broadcastError(request, e.toString());
		} finally {
			// Runs on every way out, the early returns included.
			if (connection != null)
				connection.disconnect();
		}
	}
}
