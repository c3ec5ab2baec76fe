/*
 * Keeps one process-wide current instance in a static field, which TheChurchApp.onCreate sets.
 * getCurrentInstance returns null until something sets it, and each instance carries only its app
 * key.
 */
package com.lanmetra.util;

/**
 * The app whose content is shown: the build's own app key, or another app launched from it.
 */
public class ApplicationInstance
{
	private static ApplicationInstance currentInstance;
	
	private final String appKey;
	
	public ApplicationInstance(String appKey)
	{
		this.appKey = appKey;
	}
	
	public static ApplicationInstance getCurrentInstance()
	{
		return currentInstance;
	}
	
	public static void setCurrentInstance(ApplicationInstance instance)
	{
		currentInstance = instance;
	}
	
	public String getAppKey()
	{
		return appKey;
	}
}
