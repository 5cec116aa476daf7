/*
 * Works through one request at a time. A request already covered by a CANCEL is dropped, and one
 * whose target exists is answered at once. Otherwise the file is fetched over a connection whose
 * HTTP status and content type are checked before any bytes are streamed into the .part file.
 * Cancellation state is shared between the main thread, which records CANCEL times as they arrive,
 * and the worker thread, which checks them before starting and after each chunk. A finished copy
 * is moved into place by rename, and an IOException deletes the partial file and reports ERROR.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time off the main thread, through TO_PATH.part
 * so that an unfinished download never stands at TO_PATH. Without OVERWRITE a file already at
 * TO_PATH is kept. Every broadcast carries the request's extras: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * The CANCEL action (FROM_URI, TIMESTAMP) stops the download of that URI queued before it.
 */
public class FileDownloader extends IntentService
{
	/**
	 * The minimum gap between PROGRESS broadcasts during a transfer; a final PROGRESS is still
	 * sent once the copy ends.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	// URI -> TIMESTAMP of its last CANCEL
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is taken here on the main thread, so it reaches the download that is running.
		if (intent != null && "com.mivorio.dev842139.app994730.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A later CANCEL for the same URI overwrites the earlier time, and a CANCEL without
			// TIMESTAMP records 0.
			cancelTimes.put(intent.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI"),
				intent.getLongExtra("com.mivorio.dev842139.app994730.extra.TIMESTAMP", 0));
		}
		// The CANCEL intent still goes into the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI"));
		// A CANCEL covers every request for its URI stamped at or before it: a CANCEL at 150 stops
		// a request stamped 100 but not one stamped 200.
		return cancelTime != null && cancelTime >= request.getLongExtra("com.mivorio.dev842139.app994730.extra.TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if ("com.mivorio.dev842139.app994730.FileDownloader.action.CANCEL".equals(request.getAction()))
		{
			return;
		}

		// A request that is already covered is answered without touching the network.
		if (isCancelled(request))
		{
			broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.CANCELLED", request);
			return;
		}

		broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADING", request);

		File target = new File(request.getStringExtra("com.mivorio.dev842139.app994730.extra.TO_PATH"));
		// An existing target counts as downloaded, with no network use, unless OVERWRITE is set.
		if (target.exists() && !request.getBooleanExtra("com.mivorio.dev842139.app994730.extra.OVERWRITE", false))
		{
			broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADED", request);
			return;
		}

		File part = new File(target.getPath() + ".part");
		try
		{
			URLConnection connection = new URL(request.getStringExtra("com.mivorio.dev842139.app994730.extra.FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.mivorio.dev842139.app994730.extra.ACCEPT_HEADER"));

			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;
				// Integer division keeps only the status class: 200 and 206 give 2 and pass, while
				// 404 gives 4 and fails.
				if (http.getResponseCode() / 100 != 2)
				{
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
				}
			}

			// "text/html; charset=utf-8" is checked as "text/html"
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.mivorio.dev842139.app994730.extra.UNACCEPTABLE_MIME_TYPES");
			// The list is optional; without the extra, every type is accepted.
			if (unacceptable != null && unacceptable.contains(type))
			{
				throw new IOException("Unacceptable content type " + type);
			}

			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting at 0 makes the first chunk report progress at once.
			long lastReport = 0;
			byte[] buffer = new byte[8192];

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				int n;
				while ((n = in.read(buffer)) >= 0)
				{
					if (isCancelled(request))
					{
						// Breaking out lets try-with-resources close both streams before the part
						// file is deleted below.
						break;
					}

					out.write(buffer, 0, n);
					progress += n;

					if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MS)
					{
						lastReport = System.currentTimeMillis();
						broadcastProgress(request, progress, total);
					}
				}
			}

			// Checked again because the loop ends the same way on a cancel as at the end of the
			// stream.
			if (isCancelled(request))
			{
				part.delete();
				broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.CANCELLED", request);
				return;
			}

			broadcastProgress(request, progress, total);

			// The rename means a file appears at TO_PATH only once it is complete.
			if (!part.renameTo(target))
			{
				throw new IOException("Unable to write " + target);
			}

			broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.DOWNLOADED", request);
		} catch (IOException e)
		{
			// This also removes a part file left behind by a failed rename.
			part.delete();

			// A copy of the request, so adding the error message leaves the original intent
			// unchanged.
			Intent error = new Intent(request);
			error.putExtra("com.mivorio.dev842139.app994730.extra.ERROR_MESSAGE", e.getMessage());
			broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.ERROR", error);
		}
	}

	private void broadcastProgress(Intent request, long progress, long total)
	{
		Intent intent = new Intent(request);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.mivorio.dev842139.app994730.extra.TOTAL_BYTES", total);
		broadcast("com.mivorio.dev842139.app994730.FileDownloader.broadcast.PROGRESS", intent);
	}

	private void broadcast(String action, Intent extras)
	{
		AudioCacheSaver.broadcast(this, action, extras);
	}
}
