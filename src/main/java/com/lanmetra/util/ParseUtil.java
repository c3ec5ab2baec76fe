/*
 * Turns optional URL text into a URL, logging a warning under the caller's tag when the text will
 * not parse.
 */
package com.lanmetra.util;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ParseUtil
{
	/**
	 * Returns null for a null, blank or malformed URL.
	 */
	public static URL optionalUrl(String tag, String url)
	{
		if (!LangUtil.isNotBlank(url))
		{
			return null;
		}
		try
		{
			// Surrounding whitespace is trimmed, so padded text still parses.
			return new URL(url.trim());
		}
		catch (MalformedURLException e)
		{
			Log.w(tag, "Malformed URL: " + url);
			return null;
		}
	}
}
