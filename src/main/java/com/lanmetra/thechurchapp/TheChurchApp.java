/*
 * Stores itself in a static field in onCreate, so the static getters work only after
 * Application.onCreate, which the platform runs before any activity of the process. It then sets
 * the current ApplicationInstance, counts a launch by creating Analytics, and creates the one
 * ImageLoader that StatefulActivity screens share.
 */
package com.lanmetra.thechurchapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;

/**
 * The application: holds the context, preferences, analytics and image loader that the rest of
 * the app reaches statically, and makes this build's app instance current.
 */
public class TheChurchApp extends Application
{
	private static TheChurchApp instance;
	
	private Analytics analytics;
	private ImageLoader imageLoader;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		ApplicationInstance.setCurrentInstance(new ApplicationInstance("YOUR_APP_KEY"));
		analytics = new Analytics(getSharedPreferences());
		imageLoader = new ImageLoader();
	}
	
	public static Context getContext()
	{
		return instance;
	}
	
	public static SharedPreferences getSharedPreferences()
	{
		// The preferences file is named after the package and private to the app; Analytics keeps
		// the launch count there.
		return instance.getSharedPreferences(instance.getPackageName(), Context.MODE_PRIVATE);
	}
	
	public Analytics getAnalytics()
	{
		return analytics;
	}
	
	public static Analytics getSharedAnalytics()
	{
		return instance.getAnalytics();
	}
	
	public ImageLoader getImageLoader()
	{
		return imageLoader;
	}
	
	/**
	 * Called when a top screen finishes: releases the audio player unless it is in use.
	 */
	public static void applicationMightClose()
	{
		AudioPlayer.release();
	}
}
