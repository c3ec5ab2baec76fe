/*
 * Each execute call starts its own thread, which opens one HttpURLConnection and copies the body
 * in 8192-byte reads into a byte array or a file. Every result is posted to the main looper
 * through a Handler, so callbacks may touch views. The volatile canceled flag is written by cancel
 * and read both by the copy loop and by the final delivery, so a cancel that comes before delivery
 * still turns the result into HandleCancelComplete. Failures, including statuses of 400 and up, go
 * to HandleException.
 */
package com.lanmetra.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL on a background thread, following its redirects, into memory or into a file,
 * and reports to its callback on the main thread.
 */
public class AsyncHttpDownloader
{
	private static final int BUFFER_SIZE = 8192;
	/**
	 * One second in nanoseconds, compared against System.nanoTime differences.
	 */
	private static final long PROGRESS_INTERVAL_NANOSECONDS = 1000000000L;
	
	private final AsyncHttpDownloaderCallback callback;
	/**
	 * Bound to the main looper, so every callback runs on the UI thread whichever thread started
	 * the download.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean canceled = false;
	
	public AsyncHttpDownloader(AsyncHttpDownloaderCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Downloads the body into memory and hands it to Handle(byte[]).
	 */
	public void executeWithRedirectResolution(Context context, String url)
	{
		// A null destination selects the in-memory path in download.
		execute(url, null);
	}
	
	/**
	 * Writes the body into the file, reporting progress about once a second, then calls Handle().
	 */
	public void executeWithRedirectResolution(Context context, String url, File destination)
	{
		execute(url, destination);
	}
	
	/**
	 * Stops a running download, which then reports HandleCancelComplete.
	 */
	public void cancel()
	{
		canceled = true;
	}
	
	private void execute(final String url, final File destination)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					download(url, destination);
				}
				catch (final Exception e)
				{
					post(new Runnable()
					{
						public void run()
						{
							callback.HandleException(e);
						}
					});
				}
			}
		}, "AsyncHttpDownloader").start();
	}
	
	private void download(String url, File destination) throws IOException
	{
		// The connection follows redirects within a protocol itself, so one request reaches the body.
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setInstanceFollowRedirects(true);
		try
		{
			// getResponseCode sends the request and waits for the headers; any 4xx or 5xx status
			// becomes an IOException and so reaches HandleException.
			int status = connection.getResponseCode();
			if (status >= 400)
			{
				throw new IOException("HTTP " + status + " for " + url);
			}
			// This is -1 when the server sends no length, and it is then passed on as the progress
			// maximum unchanged.
			final long length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = destination == null ? new ByteArrayOutputStream() : new FileOutputStream(destination);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				long total = 0;
				long lastReport = System.nanoTime();
				int read;
				// The flag is checked before each read, so a cancel stops the copy within one
				// buffer.
				while (!canceled && (read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					total += read;
					// Download measures its rate between reports, each a second or more apart.
					if (destination != null && System.nanoTime() - lastReport >= PROGRESS_INTERVAL_NANOSECONDS)
					{
						lastReport = System.nanoTime();
						// A final copy of the running total, because the posted runnable runs
						// later while total keeps growing.
						final long progress = total;
						post(new Runnable()
						{
							public void run()
							{
								callback.HandleProgressChanged(progress, length);
							}
						});
					}
				}
			}
			finally
			{
				// This also runs when a copy is canceled or fails; nothing here deletes a partly
				// written file.
				in.close();
				out.close();
			}
			final byte[] body = destination == null ? ((ByteArrayOutputStream)out).toByteArray() : null;
			post(new Runnable()
			{
				public void run()
				{
					// Read when the runnable runs, not when it was posted, so a cancel that
					// arrives in between still wins over a finished body.
					if (canceled)
						callback.HandleCancelComplete();
					else if (body != null)
						callback.Handle(body);
					else
						callback.Handle();
				}
			});
		}
		finally
		{
			connection.disconnect();
		}
	}
	
	private void post(Runnable runnable)
	{
		mainHandler.post(runnable);
	}
}
