package com.lanmetra.thechurchapp.api;

/**
 * Receives the setup outcome: the structure URL to load next, or the error that stopped setup.
 */
public interface SetupDelegate
{
	void SetupLoaded(String structureUrl);
	void SetupLoadError(Exception e);
}
