/*
 * Receives the outcomes of one AsyncHttpDownloader run.
 */
package com.lanmetra.util.http;

/**
 * Results of an AsyncHttpDownloader, delivered on the main thread. Each is a no-op that callers
 * override as they need.
 */
public class AsyncHttpDownloaderCallback
{
	/** The body of a download into memory. */
	public void Handle(byte[] responseBytes) {}
	
	/** A download into a file has finished. */
	public void Handle() {}
	
	/**
	 * Bytes written so far and the Content-Length, which is -1 when unknown; sent only for
	 * downloads into a file.
	 */
	public void HandleProgressChanged(long progress, long max) {}
	
	/**
	 * Sent instead of either Handle when cancel was called before delivery.
	 */
	public void HandleCancelComplete() {}
	
	public void HandleException(Exception e) {}
}
