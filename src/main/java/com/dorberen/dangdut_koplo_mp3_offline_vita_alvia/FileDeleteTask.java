/*
 * Deletes the first given path on a background thread and hands the result to the callback, which
 * AsyncTask calls on the main thread; a missing file yields false.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback
	{
		void onDeleteResult(boolean result);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onDeleteResult(result);
	}
}
