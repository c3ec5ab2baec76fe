/*
 * Shows a placeholder in an ImageView, downloads the URL's bytes through AsyncHttpDownloader,
 * decodes them into a bitmap and sets it on the view. Decoded bitmaps are kept in a map by URL, so
 * a later load of the same URL is immediate. Each downloader stays in a list from its start until
 * its callback reports success or failure, and clearQueue cancels every listed one.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.http.AsyncHttpDownloader;
import com.lanmetra.util.http.AsyncHttpDownloaderCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads images from URLs into ImageViews off the main thread, showing a placeholder meanwhile.
 */
public class ImageLoader
{
	/**
	 * Keyed by the exact URL string; only load adds entries and nothing in this class removes
	 * them.
	 */
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final List<AsyncHttpDownloader> queue = new ArrayList<AsyncHttpDownloader>();
	
	/**
	 * Loads and keeps the image in memory. isDetail picks the large placeholder.
	 */
	public void load(ImageView imageView, String url, boolean isDetail)
	{
		load(imageView, url, isDetail, true);
	}
	
	public void load(final ImageView imageView, final String url, boolean isDetail, final boolean cacheImage)
	{
		// A cached hit is set synchronously, so the view never shows the placeholder for it.
		if (cache.containsKey(url))
		{
			imageView.setImageBitmap(cache.get(url));
			return;
		}
		imageView.setImageResource(isDetail ? R.drawable.detail_loader : R.drawable.thumbnail_loader);
		// The callback is built before the downloader exists, so a one-element final array gives
		// it a slot that is filled in afterwards.
		final AsyncHttpDownloader[] downloader = new AsyncHttpDownloader[1];
		downloader[0] = new AsyncHttpDownloader(new AsyncHttpDownloaderCallback()
		{
			@Override
			public void Handle(byte[] responseBytes)
			{
				queue.remove(downloader[0]);
				// decodeByteArray returns null for bytes that are not an image; the view then
				// keeps its placeholder and nothing is cached.
				Bitmap bitmap = BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length);
				if (bitmap != null)
				{
					if (cacheImage)
						cache.put(url, bitmap);
					imageView.setImageBitmap(bitmap);
				}
			}
			
			@Override
			public void HandleException(Exception e)
			{
				queue.remove(downloader[0]);
			}
		});
		queue.add(downloader[0]);
		downloader[0].executeWithRedirectResolution(TheChurchApp.getContext(), url);
	}
	
	/**
	 * Cancels the loads still running; their views keep the placeholder.
	 */
	public void clearQueue()
	{
		for (AsyncHttpDownloader downloader : queue)
		{
			downloader.cancel();
		}
		// A canceled download reports HandleCancelComplete, which this loader does not override,
		// so it never removes itself; clearing the list drops it here.
		queue.clear();
	}
}
