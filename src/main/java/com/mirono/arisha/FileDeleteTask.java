/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes, and onPostExecute passes the boolean
 * result to the callback when one was given.
 */
package com.mirono.arisha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used, and at least one must be passed.
		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onComplete(success);
	}
}
