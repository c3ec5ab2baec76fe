/*
 * Runs downloads one at a time, keyed by URL. download() wraps each request in a Download,
 * registers the caller's listener and the manager itself, and records it both in a FIFO queue of
 * downloads not yet started and in a URL map holding every queued or running one.
 * beginNextDownload starts the queue head only while no download is flagged as running, and
 * downloadComplete removes a URL from the map, clears the flag and starts the next. Listener add
 * and remove calls fan out to every download in the map.
 */
package com.lanmetra.thechurchapp;

import android.os.Environment;
import android.widget.Toast;

import com.lanmetra.thechurchapp.Download.DownloadListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses supply the DownloadListener callbacks, since the manager registers itself on each
 * download it creates.
 */
public abstract class DownloadManager<T> implements DownloadListener<T>
{
	protected DownloadManager()
	{
	}
	
	// public methods
	public boolean isAlreadyDownloading(String url)
	{
		// Queued downloads count too, since they enter the map when enqueued, not when started.
		boolean alreadyDownloading = downloadsInProgress != null && url != null && downloadsInProgress.containsKey(url) == true;
		
		return alreadyDownloading;
	}
	
	/**
	 * Only downloads already in the map get the listener; ones queued later by download() do not.
	 */
	public <T> void addDownloadListener(final DownloadListener<T> listener)
	{
		updateDownloads(new DownloadCallback<T>()
				{
					@Override
					public void handle(Download<T> download)
					{
						download.addDownloadListener(listener);
					}
				});
	}
	
	public <T> void removeDownloadListener(final DownloadListener<T> listener)
	{
		updateDownloads(new DownloadCallback<T>()
		{
			@Override
			public void handle(Download<T> download)
			{
				download.removeDownloadListener(listener);
			}
		});
	}
	
	public boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		// True only for storage mounted for reading and writing.
		boolean isAvailable = Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		
		return isAvailable;
	}
	
	public boolean downloadAlreadyExists(String filePath)
	{
		File file = new File(filePath);
		boolean exists = file.exists();
		
		return exists;
	}
	
	protected <T> void cancel(String url)
	{
		// A queued download has no downloader yet, so its cancel() does nothing: it is only dropped,
		// and the running one goes on. The running one is dropped through downloadComplete, which
		// starts the next one; its later cancel-complete callback then finds nothing to complete.
		if (downloadsInProgress != null && url != null && downloadsInProgress.containsKey(url) == true)
		{
			Download<T> download = downloadsInProgress.get(url);
			download.cancel();
			
			if (downloadQueue.remove(download))
				downloadsInProgress.remove(url);
			else
				downloadComplete(url);
		}
	}
	
	protected File getDownloadDirectory(Class filterClass)
	{
		String directoryPath = Download.getDownloadDirectoryPath(filterClass);
		File directory = new File(directoryPath);
		
		// Folders are created only when missing, and the results of mkdirs and mkdir are not
		// checked.
		if (directory.exists() == false)
		{
			directory.mkdirs();
			directory.mkdir();
		}
		
		return directory;
	}
	
	protected void downloadComplete(String url)
	{
		// Unknown or already removed URLs are ignored, so a repeated call cannot clear the flag
		// twice or start two downloads.
		if (downloadsInProgress.containsKey(url))
		{
			downloadsInProgress.remove(url);
			hasDownloadInProgress = false;
			beginNextDownload();
		}
	}
	
	protected final <T> List<T> getInProgressDownloads(Class<T> filterType)
	{
		ArrayList<T> list = new ArrayList<T>();
		
		Iterator it = downloadsInProgress.entrySet().iterator();
        
		while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            Download download = null;
            
            try
            {
            	download = (Download)pair.getValue();
            }
            catch (Exception ex)
            {
            }
            
            if (download != null)
			{
            	T original = (T)download.getOriginal();
            	
            	if ((filterType != null && filterType.isInstance(original)) || filterType == null)
            	{
            		list.add((T)download.getOriginal());
            	}
			}
        }
		
        return list;
	}
	
	protected final <T> void updateDownloads(final DownloadCallback<T> callback)
	{
		Iterator it = downloadsInProgress.entrySet().iterator();
        
		while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            Download download = null;
            
            try
            {
            	download = (Download)pair.getValue();
            }
            catch (Exception ex)
            {
            }
            
            if (download != null)
			{
            	callback.handle(download);
			}
        }
	}
	
	private class DownloadCallback<T>
	{
		public void handle(Download<T> download)
		{
			
		}
	}
	
	protected final <T> boolean download(String url, T original, DownloadListener<T> listener)
	{
		boolean toReturn = true;
		
		// A URL already queued or running is refused with a toast and false, leaving the existing
		// download untouched.
		if (isAlreadyDownloading(url))
		{
			Toast.makeText(TheChurchApp.getContext(), "Could not download file, unknown", Toast.LENGTH_LONG).show();
			
			toReturn = false;
		}
		else
		{
			Download<T> download = new Download<T>();
			download.addDownloadListener(listener);
			// The manager listens too, so its subclass's callbacks hear every download it starts.
			download.addDownloadListener((DownloadListener<T>)this);
			download.setUrl(url);
			download.setOriginal(original);
			
			downloadQueue.add(download);
			// Added to both before beginNextDownload, which then starts it at once only if nothing
			// else is running.
			downloadsInProgress.put(url, download);
			
			beginNextDownload();
		}
		
		return toReturn;
	}
	
	// private members
	private static final String TAG = "DownloadManager";
	
	/**
	 * Set while one download is running; cleared only in downloadComplete.
	 */
	private boolean hasDownloadInProgress = false;
	/**
	 * URL to download for every queued or running entry; this is what isAlreadyDownloading checks.
	 */
	private ConcurrentHashMap<String, Download> downloadsInProgress = new ConcurrentHashMap<String, Download>();
	/**
	 * Holds only downloads not yet started; the running one has already been polled off.
	 */
	private Queue<Download> downloadQueue = new LinkedList<Download>();
	
	// private methods
	private void beginNextDownload()
	{
		// Starts nothing while one download is running. Each downloadComplete call for a tracked
		// download clears the flag and pulls the next one.
		if (hasDownloadInProgress == false && downloadQueue.peek() != null)
		{
			hasDownloadInProgress = true;
			Download download = downloadQueue.poll();
			// poll removed it from the queue, so while it runs only the URL map still holds it.
			download.download();
		}
	}
}
