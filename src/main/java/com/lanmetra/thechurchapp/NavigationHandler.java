/*
 * Pairs a target type with a URL and turns the pair into an activity start. The browser type goes
 * to AppUtil. Video and streaming types go to any app that views the URL. The detail and event
 * types open the app's own screens, carrying the URL as the intent's data.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lanmetra.util.AppUtil;

import java.net.URL;

/**
 * Where a navigation goes: a type ("detail", "event", "video", "rtsp", "internalBrowser", ...)
 * and its URL.
 */
public class NavigationHandler
{
	public final String type;
	public final URL url;
	
	public NavigationHandler(String type, URL url)
	{
		this.type = type;
		this.url = url;
	}
	
	/**
	 * Opens the handler's target from the activity. A type the app does not know opens
	 * EmptyActivity.
	 */
	public static void loadHandler(String tag, NavigationHandler handler, Activity activity)
	{
		Log.d(tag, "Loading handler " + handler);
		Intent intent;
		// The literal sits on the left of each equals, so a null type falls through to the final
		// else and opens EmptyActivity.
		if ("internalBrowser".equals(handler.type))
		{
			AppUtil.launchBrowser(activity, handler.url);
			return;
		}
		else if ("video".equals(handler.type) || "rtsp".equals(handler.type))
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(handler.url.toString()));
		}
		else if ("detail".equals(handler.type))
		{
			intent = new Intent(activity, DetailActivity.class).setData(Uri.parse(handler.url.toString()));
		}
		else if ("event".equals(handler.type))
		{
			intent = new Intent(activity, EventActivity.class).setData(Uri.parse(handler.url.toString()));
		}
		else
		{
			intent = new Intent(activity, EmptyActivity.class);
		}
		activity.startActivity(intent);
	}
	
	@Override
	public String toString()
	{
		return type + " " + url;
	}
}
