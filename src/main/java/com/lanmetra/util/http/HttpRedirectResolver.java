/*
 * Requests each address with automatic redirects off, reads the Location of a 3xx answer and moves
 * to it, so a hop between http and https is followed too.
 */
package com.lanmetra.util.http;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows HTTP redirects, across protocols too, to the address they end at.
 */
public class HttpRedirectResolver
{
	private static final String TAG = "HttpRedirectResolver";
	private static final int MAX_REDIRECTS = 10;
	
	private final String userAgent;
	
	public HttpRedirectResolver(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Returns the last address reached; on a failure, the last one that was known.
	 */
	public Uri executeSynchronously(Uri uri)
	{
		Uri current = uri;
		try
		{
			// Stops after ten requests or at a scheme not starting with http; after ten hops the
			// tenth Location is returned without being requested. A null scheme throws, and the
			// catch then returns the address reached so far.
			for (int i = 0; i < MAX_REDIRECTS && current.getScheme().startsWith("http"); i++)
			{
				HttpURLConnection connection = (HttpURLConnection)new URL(current.toString()).openConnection();
				connection.setInstanceFollowRedirects(false);
				if (userAgent != null)
				{
					connection.setRequestProperty("User-Agent", userAgent);
				}
				int status = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// A status outside 3xx, or a 3xx with no Location such as a 304, ends the chain at
				// the current address.
				if (status < 300 || status >= 400 || location == null)
				{
					break;
				}
				// A relative Location is resolved against the current address before it is parsed.
				current = Uri.parse(new URL(new URL(current.toString()), location).toString());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not resolve " + current, e);
		}
		return current;
	}
}
