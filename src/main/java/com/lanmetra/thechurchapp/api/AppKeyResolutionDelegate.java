/*
 * Receives the result of resolving an app key: its structure URL and key, or the error.
 */
package com.lanmetra.thechurchapp.api;

public interface AppKeyResolutionDelegate
{
	void AppKeyResolved(String structureUrl, String appKey);
	void AppKeyResolutionError(Exception e);
}
