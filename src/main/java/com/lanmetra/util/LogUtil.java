/*
 * Passes debug messages straight to Android's Log.d under the caller's tag.
 */
package com.lanmetra.util;

import android.util.Log;

public class LogUtil
{
	public static void d(String tag, String message)
	{
		Log.d(tag, message);
	}
}
