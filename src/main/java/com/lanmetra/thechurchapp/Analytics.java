/*
 * Keeps the launch count in shared preferences: the constructor reads the stored count, adds one
 * and writes it back, so each object holds the count including its own launch, while logEvent only
 * writes to the log.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Counts the app's launches. There is no analytics service to reach here: this plain stand-in
 * writes each event to the log.
 */
public class Analytics
{
	private static final String TAG = "Analytics";
	private static final String APP_LAUNCHES_KEY = "app_launches";
	
	private final int appLaunches;
	
	/**
	 * Made once per launch of the app, which counts as one more launch.
	 */
	public Analytics(SharedPreferences prefs)
	{
		appLaunches = prefs.getInt(APP_LAUNCHES_KEY, 0) + 1;
		// commit writes synchronously, so a stored 4 is already 5 in the preferences when the
		// constructor returns.
		prefs.edit().putInt(APP_LAUNCHES_KEY, appLaunches).commit();
	}
	
	public int getAppLaunches()
	{
		return appLaunches;
	}
	
	public void logEvent(NavigationHandler handler, String action)
	{
		Log.i(TAG, action + " " + handler);
	}
}
