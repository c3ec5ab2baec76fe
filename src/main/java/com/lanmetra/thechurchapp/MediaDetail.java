/*
 * Carries a parsed media item and answers questions about it: which sources exist, how to build an
 * AudioTrack for the player, and where the present time falls against the live window. The URL
 * fields are package-private, so DetailParser can set them while other code reads them through the
 * getters.
 */
package com.lanmetra.thechurchapp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A media item: texts, artwork, audio and video sources, an optional live window and buttons.
 */
public class MediaDetail
{
	public String headerTitle;
	public String title;
	public String subtitle;
	public String description;
	public List<String> alternativeRows = new ArrayList<String>();
	public Date startDate;
	public Date endDate;
	public boolean downloadable;
	public Sharing sharing;
	public List<NavigationItem> preButtons = new ArrayList<NavigationItem>();
	public List<NavigationItem> postButtons = new ArrayList<NavigationItem>();
	
	URL imageUrl;
	URL audioUrl;
	URL videoUrl;
	URL streamingVideoUrl;
	
	public String getImageSource()
	{
		return imageUrl == null ? null : imageUrl.toString();
	}
	
	public URL getAudioUrl()
	{
		return audioUrl;
	}
	
	public boolean hasPlayableVideoUrl()
	{
		return videoUrl != null || streamingVideoUrl != null;
	}
	
	public boolean hasStreamingVideo()
	{
		return streamingVideoUrl != null;
	}
	
	public URL getStreamingVideoUrl()
	{
		return streamingVideoUrl;
	}
	
	public URL getVideoUrl()
	{
		return videoUrl;
	}
	
	public AudioTrack getAudioTrack()
	{
		AudioTrack track = new AudioTrack();
		track.title = title;
		// The track gets this same list object, not a copy, so a change to one list shows in the
		// other.
		track.alternativeRows = alternativeRows;
		track.albumArtUrl = imageUrl;
		track.setAudioUrl(audioUrl);
		track.downloadable = downloadable;
		return track;
	}
	
	/**
	 * A live item whose start is still ahead.
	 */
	public boolean isFutureLiveEvent()
	{
		return startDate != null && new Date().before(startDate);
	}
	
	/**
	 * A live item that has started and not yet ended.
	 */
	public boolean isInProgress()
	{
		Date now = new Date();
		// With a start of 18:00 and an end of 19:30, the item is in progress from 18:00 until just
		// before 19:30; at 19:30 isPastLiveEvent is true instead.
		return startDate != null && !now.before(startDate) && (endDate == null || now.before(endDate));
	}
	
	public boolean isPastLiveEvent()
	{
		return endDate != null && !new Date().before(endDate);
	}
}
