/*
 * Tells whether a string holds anything besides spaces and control characters.
 */
package com.lanmetra.util;

public class LangUtil
{
	public static boolean isNotBlank(String string)
	{
		return string != null && string.trim().length() > 0;
	}
}
