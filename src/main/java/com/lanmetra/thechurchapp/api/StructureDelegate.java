package com.lanmetra.thechurchapp.api;

/**
 * Receives the fetched structure XML, or the error that stopped the fetch.
 */
public interface StructureDelegate
{
	void StructureLoaded(String xml);
	void StructureLoadError(Exception e);
}
