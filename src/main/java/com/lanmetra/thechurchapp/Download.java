/*
 * Downloads one URL into a per-type folder on external storage and reports each stage to
 * registered listeners. Callers set the URL and the original item, add listeners, then call
 * download(); nothing starts unless both are set. Bytes go to a ".tmp" file beside the final path,
 * which is renamed on success, while cancel and error delete both paths. Downloader progress feeds
 * progressChanged, which sends listeners raw byte counts, then megabyte totals with an "hh:mm"
 * time-left text taken from the drop in remaining kilobytes since the previous reading. Listeners
 * live in a concurrent map keyed by class name plus hash code.
 */
package com.lanmetra.thechurchapp;

import android.os.Environment;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.AsyncHttpDownloaderCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is the caller's item; it is handed back unchanged in every listener callback, and its runtime
 * class picks the download folder.
 */
public class Download<T>
{
	// private members
	private static final String TAG = "Download";
	private static final double BYTES_IN_KILOBYTE = 1024.0;
	private static final double SECONDS_IN_HOUR = 60.0 * 60.0;
	private static final double SECONDS_IN_MINUTE = 60.0;
	
	/**
	 * Remaining kilobytes at the previous reading. It starts at 0, so on a first reading with
	 * bytes still left the computed rate is negative and the text is "calculating...".
	 */
	private double lastKilobyteRemaining = 0;
	/**
	 * Time of the previous reading; download() sets it at start, so the first rate spans from
	 * launch to the first progress report.
	 */
	private long lastUpdateMilliseconds = 0;
	
	private T original = null;
	private AsyncHttpDownloader downloader = null;
	private String url = null;
	
	/**
	 * Keyed by getDownloadListenerKey, so two listeners of the same class with equal hash codes
	 * count as one entry.
	 */
	private ConcurrentHashMap<String, DownloadListener<T>> listeners = new ConcurrentHashMap<String, DownloadListener<T>>();
	
	// public interface
	public interface DownloadListener<T>
	{
		/**
		 * progress and max are the byte counts reported by the downloader, passed on unscaled.
		 */
		void onProgressChanged(T original, long progress, long max);
		/**
		 * Megabyte values are bytes divided by 1024 twice; timeLeft is "hh:mm" or
		 * "calculating...".
		 */
		void onRemainingChanged(T original, double megabytesDownloaded, double totalMegabytes, String timeLeft);
		/**
		 * The path is the final name without ".tmp", reported after the rename is attempted.
		 */
		void onDownloadComplete(T original, String destinationFilePath);
		void onCancelComplete(T original);
		void onError(T original, Exception ex);
	}
	
	public T getOriginal()
	{
		return original;
	}
	
	/**
	 * Null listeners are ignored, and a key already present keeps its first listener.
	 */
	public void addDownloadListener(DownloadListener<T> listener)
	{
		final String key = getDownloadListenerKey(listener);
		
		if (key != null)
		{
			if (listeners.containsKey(key) == false)
			{
				listeners.put(key, listener);
			}
		}
	}
	
	public void removeDownloadListener(DownloadListener<T> listener)
	{
		final String key = getDownloadListenerKey(listener);
		
		if (key != null)
		{
			if (listeners.containsKey(key))
			{
				listeners.remove(key);
			}
		}
	}
	
	/**
	 * Before download() has built a downloader this does nothing; afterwards the outcome arrives
	 * through HandleCancelComplete.
	 */
	public void cancel()
	{
		if (downloader != null)
			downloader.cancel();
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public void setOriginal(T original)
	{
		this.original = original;
	}
	
	/**
	 * Returns silently when the URL or the original is missing, so no listener hears anything in
	 * that case.
	 */
	public void download()
	{
		if (url != null && original != null)
		{
			// Kept on the same scale (getTimestamp(), in milliseconds) that progressChanged stores,
			// so the two readings stay comparable.
			lastUpdateMilliseconds = AppUtil.getTimestamp();
			
			// For an original of class AudioTrack and URL ending "talk.mp3?v=2", this gives the
			// AudioTrack/gty folder plus "/talk.mp3".
			final String filePath = getDestinationFilePath(original, url);
			final String tempFilePath = filePath + ".tmp";
			
			try 
			{
				// Creates the folders and an empty temp file; if that throws, the catch below
				// reports onError and no downloader is made.
				final File destinationFile = getDestinationFile(tempFilePath);
				downloader = new AsyncHttpDownloader(new AsyncHttpDownloaderCallback()
				{
					@Override
					public void HandleProgressChanged(long progress, long max)
					{
						progressChanged(original, progress, max);
					}
					
					@Override
					public void Handle()
					{
						final File finishedDestinationFile = new File(filePath);
						// The rename runs before listeners are told, so they receive the final
						// path only after the move.
						destinationFile.renameTo(finishedDestinationFile);
						
						updateListeners(getOnDownloadCompleteListenerCallback(original, filePath));
					}
					
					@Override
					public void HandleCancelComplete()
					{
						// Both the final and temp paths are removed before listeners hear of the
						// cancel.
						cleanupUnfinishedDownload(filePath);
						cleanupUnfinishedDownload(tempFilePath);
						
						updateListeners(getOnCancelCompleteListenerCallback(original));
					}
					
					@Override
					public void HandleException(Exception ex)
					{
						// Listeners hear of the error before the partial files are deleted.
						updateListeners(getOnErrorListenerCallback(original, ex));
						cleanupUnfinishedDownload(filePath);
						cleanupUnfinishedDownload(tempFilePath);
					}
				});
				
				downloader.executeWithRedirectResolution(TheChurchApp.getContext(), url, destinationFile);
			}
			catch (Exception ex)
			{
				// Reached when creating the folder or temp file, or starting the downloader,
				// throws.
				updateListeners(getOnErrorListenerCallback(original, ex));
			}
		}
	}
	
	
	// static methods
	public static String getDownloadDirectoryPath(Class theClass)
	{
		// The regex drops everything up to the last dot, so "a.b.AudioTrack" gives "<external
		// storage>/Android/data/lanmetra/media/AudioTrack/gty". getAbsolutePath drops the
		// trailing slash, so callers add "/".
		String directoryPath = String.format("%s%s/%s/", "/Android/data/lanmetra/media/", theClass.getName().replaceAll(".*\\.", ""), "gty");
		File storageDir = Environment.getExternalStorageDirectory();
		File directory = new File(storageDir, directoryPath);
		String absolutePath = directory.getAbsolutePath();
		return absolutePath;
	}
	
	/**
	 * The query is cut first, then the text after the last "/": "a/b/talk.mp3?v=2" gives
	 * "talk.mp3".
	 */
	public static String getFilenameFromUrl(String url)
	{
	    //removes any querystring from url
	    String distilled = url.replaceAll("\\?.*", "");

	    //finds last forward slash
	    int lastSlash = distilled.lastIndexOf('/'); 
	    //captures file name
	    String filename = distilled.substring(lastSlash + 1); 
    
	    // A URL ending in "/" leaves an empty name, so the current timestamp becomes the file
	    // name.
	    if(filename == null || filename.equals(""))
	    {
	    	filename = Long.toString(AppUtil.getTimestamp());
	    }
    
	    return filename;
	}
	
	
	
	// private methods
	private void cleanupUnfinishedDownload(String filePath)
	{
		// Missing files are skipped, and a failed delete is not reported.
		File file = new File(filePath);
		
		if (file.exists())
		{
			file.delete();
		}
	}
	
	private String getDownloadListenerKey(DownloadListener<T> listener)
	{
		// Class name followed by hash code, so identity rests on hashCode rather than on the
		// object reference.
		return listener == null ? null : listener.getClass().toString() + Integer.toString(listener.hashCode());
	}
	
	/**
	 * Base with an empty handle; each getOn...ListenerCallback subclass captures one event's
	 * arguments, so updateListeners can send any event with a single loop.
	 */
	private class ListenerCallback
	{
		public void handle(DownloadListener<T> listener)
		{
		}
	}
	
	private void updateListeners(ListenerCallback callback)
	{
		// The ConcurrentHashMap iterator does not throw if a listener is added or removed while
		// callbacks run.
		Iterator<Map.Entry<String, DownloadListener<T>>> it = listeners.entrySet().iterator();
        
		while (it.hasNext()) 
        {
            Map.Entry<String, DownloadListener<T>> pair = it.next();
            DownloadListener<T> listener = pair.getValue();
            
            callback.handle(listener);
        }
	}
	
	private ListenerCallback getOnProgressChangedListenerCallback(final T original, final long progress, final long max)
	{
		return new ListenerCallback()
	    {
			@Override
			public void handle(DownloadListener<T> listener)
			{
				listener.onProgressChanged(original, progress, max);
			}
	    };
	}
	
	private ListenerCallback getOnRemainingChangedListenerCallback(final T original, final double megabytesDownloaded, final double totalMegabytes, final String timeLeft)
	{
		return new ListenerCallback()
	    {
			@Override
			public void handle(DownloadListener<T> listener)
			{
				listener.onRemainingChanged(original, megabytesDownloaded, totalMegabytes, timeLeft);
			}
	    };
	}
	
	private ListenerCallback getOnDownloadCompleteListenerCallback(final T original, final String filePath)
	{
		return new ListenerCallback()
	    {
			@Override
			public void handle(DownloadListener<T> listener)
			{
				listener.onDownloadComplete(original, filePath);
			}
	    };
	}
	
	private ListenerCallback getOnErrorListenerCallback(final T original, final Exception ex)
	{
		return new ListenerCallback()
	    {
			@Override
			public void handle(DownloadListener<T> listener)
			{
				listener.onError(original, ex);
			}
	    };
	}
	
	private ListenerCallback getOnCancelCompleteListenerCallback(final T original)
	{
		return new ListenerCallback()
	    {
			@Override
			public void handle(DownloadListener<T> listener)
			{
				listener.onCancelComplete(original);
			}
	    };
	}
	
	private void progressChanged(T original, long progress, long max)
	{
		// For example 3145728 bytes gives 3.0 MB.
		final double megaProgress = progress / BYTES_IN_KILOBYTE / BYTES_IN_KILOBYTE;
		final double megaMax = max / BYTES_IN_KILOBYTE / BYTES_IN_KILOBYTE;
		
		// Listeners get raw bytes first, then the megabyte and time-left event below.
		updateListeners(getOnProgressChangedListenerCallback(original, progress, max));
		
		// update the time left since progress changed
		String timeLeft = getRemainingTimeEstimate(progress, max, lastKilobyteRemaining, lastUpdateMilliseconds);
		
		// Stored only after the estimate, because the estimate must compare against the previous
		// reading, not this one.
		lastKilobyteRemaining = ((double)max - (double)progress) / BYTES_IN_KILOBYTE;
		lastUpdateMilliseconds = AppUtil.getTimestamp();
		
		updateListeners(getOnRemainingChangedListenerCallback(original, megaProgress, megaMax, timeLeft));
	}
	
	private File getDestinationFile(String filePath) throws IOException, FileNotFoundException
	{
		// The path is always built inside the download folder, so getParent has a folder to
		// create.
		File theFile = new File(filePath);
		File theDirectory = new File(theFile.getParent());
        
		theDirectory.mkdirs();
		// Leaves an existing file as it is; transfer then writes into it.
		theFile.createNewFile();
		
		return theFile;
	}
	
	private String getDestinationFilePath(T original, String url)
	{
		String filename = getFilenameFromUrl(url);
		String downloadDirectoryPath = Download.getDownloadDirectoryPath(original.getClass());
		String filePath = String.format("%s/%s", downloadDirectoryPath, filename);
		
		return filePath;
	}
	
	private String getPaddedString(int finalLength, String string)
	{
		// Pads on the left with zeros: (2, "5") gives "05"; strings at or over the length come
		// back unchanged.
		String toReturn = string;
		int paddedCount = finalLength - toReturn.length();
		
		if (paddedCount > 0)
		{
			for (int i = paddedCount; i > 0; i--)
			{
				toReturn = "0" + toReturn;
			}
		}
		
		return toReturn;
	}
	
	/**
	 * kilobytesPerSecond is the drop in remaining kilobytes since the last update over the seconds
	 * it took. Going from 3072 to 2048 KB remaining in 2 seconds gives 512, and 2048 / 512 gives 4
	 * seconds.
	 */
	private String getRemainingTimeEstimate(long progress, long max, double lastKilobyteRemaining, long lastMilliseconds)
	{
		final double kilobytesRemaining = ((double)max - (double)progress) / BYTES_IN_KILOBYTE;
		final long milliseconds = AppUtil.getTimestamp();
		// The drop in remaining bytes over elapsed seconds, scaled to megabytes per second; the
		// next line turns it back into kilobytes.
		final double megabytesPerSecond = (lastKilobyteRemaining * BYTES_IN_KILOBYTE - ((double)max - (double)progress)) / ((milliseconds - lastMilliseconds) / 1000.0) / BYTES_IN_KILOBYTE / BYTES_IN_KILOBYTE;
		final double kilobytesPerSecond = megabytesPerSecond * BYTES_IN_KILOBYTE;
		double hours = 0.0;
		double minutes = 0.0;
		
		String toReturn;
		
		// No drop, or more remaining than last time, leaves the rate at zero or below, so no time
		// is given.
		if (kilobytesPerSecond <= 0.0)
		{
			toReturn = "calculating...";
		}
		else
		{
			final double secondsRemaining = kilobytesRemaining / kilobytesPerSecond;
			hours = Math.floor(secondsRemaining / SECONDS_IN_HOUR);
			// Minutes are the whole minutes left within the hour. For 5400 s, hours is 1 and
			// minutes is 30, giving "01:30".
			minutes = Math.floor(secondsRemaining % SECONDS_IN_HOUR / SECONDS_IN_MINUTE);
			
			// hours is already floored, so "%.0f" prints a whole number; 100 or more hours keeps
			// three digits.
			String hourText = getPaddedString(2, String.format("%.0f", hours));
			String minuteText = getPaddedString(2, String.format("%.0f", minutes));
			
			toReturn = String.format("%s:%s", hourText, minuteText);
		}
		
		
		return toReturn;
	}
}
