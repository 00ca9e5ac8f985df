/*
 * Downloads one URL per intent on the service's worker thread. It writes into a .part file beside
 * TO_PATH and renames it only after the whole body is read. CANCEL intents are recorded in
 * cancelTimes from onStartCommand, and the worker checks that map before starting and after every
 * read, so even the running download stops. Each stage is broadcast locally with all the request's
 * extras copied in.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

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
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast; each broadcast carries the
 * request's extras. The file is written beside TO_PATH and moved there only when complete.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.dorberen.dangdut_koplo_mp3_offline_vita_alvia.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

	/** the time of the last CANCEL for each URL: requests made until then are dropped */
	private final Map<String,Long> cancelTimes = new ConcurrentHashMap<String,Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the download in
	 * progress as well as the queued ones. onHandleIntent ignores it later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// TIMESTAMP defaults to the current time, so a CANCEL without it drops every request for
		// that URL made up to now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
				intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (request == null || ACTION_CANCEL.equals(request.getAction()))
			return;
		final String urlString = request.getStringExtra(EXTRA + "FROM_URI");
		final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		final File partFile = new File(file.getPath() + ".part");
		if (isCancelled(request))
		{
			send(request, "CANCELLED");
			return;
		}
		// An existing file counts as downloaded unless OVERWRITE is true, and then no connection
		// is made.
		if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			send(request, "DOWNLOADED");
			return;
		}
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			try
			{
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				// Only 200 is accepted; any other code, including a redirect the connection did
				// not follow, becomes an ERROR with the code in the message.
				int responseCode = connection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + responseCode + " " + urlString);
				String type = connection.getContentType();
				ArrayList<String> unacceptableTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Parameters after the semicolon are cut off before the comparison, so a
				// Content-Type of audio/mpeg; charset=x is checked as audio/mpeg.
				if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim()))
					throw new IOException("Unacceptable type " + type + " " + urlString);
				send(request, "DOWNLOADING");
				if (!copy(request, connection, partFile))
				{
					partFile.delete();
					send(request, "CANCELLED");
					return;
				}
			}
			finally
			{
				connection.disconnect();
			}
			// The rename is the only step that creates TO_PATH, so a half-written file never
			// appears there.
			if (!partFile.renameTo(file))
				throw new IOException("Unable to write " + file);
			send(request, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// A failure leaves no .part file behind, and the broadcast adds ERROR_MESSAGE to the
			// copied request extras.
			partFile.delete();
			Intent intent = broadcast(request, "ERROR");
			intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/** false when the request is cancelled on the way */
	private boolean copy(Intent request, HttpURLConnection connection, File partFile) throws IOException
	{
		// getContentLength returns -1 when the length is unknown, and that -1 is reported as
		// TOTAL_BYTES.
		final long totalBytes = connection.getContentLength();
		long bytes = 0;
		long lastReport = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
		{
			for (int count; (count = in.read(buffer)) != -1; )
			{
				// The check runs once per buffer of up to 8192 bytes, so a cancel takes effect
				// within one read.
				if (isCancelled(request))
					return false;
				out.write(buffer, 0, count);
				bytes += count;
				long now = System.currentTimeMillis();
				// lastReport starts at 0, so the first buffer always reports. After that, reads
				// 200 ms and 600 ms past a report send nothing and a report respectively.
				if (now - lastReport >= 500)
				{
					lastReport = now;
					Intent intent = broadcast(request, "PROGRESS");
					intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
					intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}
			}
		}
		return true;
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A cancel applies to requests stamped at or before it. For example, a cancel at 1000
		// drops a request with TIMESTAMP 900 or 1000 but not one with 1100, and a request without
		// TIMESTAMP counts as 0.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
	}

	private Intent broadcast(Intent request, String event)
	{
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String event)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, event));
	}
}
