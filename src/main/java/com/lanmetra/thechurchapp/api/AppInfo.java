/*
 * Holds the structure URL from a setup reply; null when the reply names none.
 */
package com.lanmetra.thechurchapp.api;

/**
 * What a setup reply tells of an app.
 */
public class AppInfo
{
	public String structureUrl;
}
