/*
 * Turns a media item's XML into a MediaDetail: texts and alternative rows, artwork, audio and
 * video addresses, the audio's downloadable flag, a live start and end, sharing, and the buttons
 * shown before and after. Each field is read in turn into one object. A failure partway therefore
 * keeps the fields read so far and leaves the rest at their defaults, rather than throwing.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;

import com.lanmetra.util.DomXmlUtil;
import com.lanmetra.util.ParseUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a media item's &lt;media&gt; XML. A feed that cannot be read gives an empty item.
 */
public class DetailParser
{
	private static final String TAG = "DetailParser";
	/**
	 * java.net.URL knows no rtsp: this lets a streaming URL be kept, as an address that only the
	 * video player opens.
	 */
	private static final URLStreamHandler ADDRESS_ONLY = new URLStreamHandler()
	{
		@Override
		protected URLConnection openConnection(URL url) throws IOException
		{
			throw new IOException("Not opened here: " + url);
		}
	};
	
	public MediaDetail parse(String xml)
	{
		MediaDetail detail = new MediaDetail();
		try
		{
			Element root = DomXmlUtil.getDocument(xml).getDocumentElement();
			detail.headerTitle = DomXmlUtil.getChildText(root, "headerTitle");
			detail.title = DomXmlUtil.getChildText(root, "title");
			detail.subtitle = DomXmlUtil.getChildText(root, "subtitle");
			detail.description = DomXmlUtil.getChildText(root, "description");
			NodeList rows = root.getElementsByTagName("alternativeRow");
			for (int i = 0; i < rows.getLength(); i++)
			{
				// Collects every alternativeRow anywhere under the root, in document order and
				// trimmed; when there are none the list stays empty.
				detail.alternativeRows.add(rows.item(i).getTextContent().trim());
			}
			detail.imageUrl = ParseUtil.optionalUrl(TAG, DomXmlUtil.getChildText(root, "image"));
			detail.audioUrl = ParseUtil.optionalUrl(TAG, DomXmlUtil.getChildText(root, "audio"));
			Element audio = (Element)root.getElementsByTagName("audio").item(0);
			// True only when an audio element exists and its attribute reads true in any case; a
			// missing attribute reads as an empty string and so gives false.
			detail.downloadable = audio != null && Boolean.parseBoolean(audio.getAttribute("downloadable"));
			detail.videoUrl = ParseUtil.optionalUrl(TAG, DomXmlUtil.getChildText(root, "video"));
			detail.streamingVideoUrl = streamingUrl(DomXmlUtil.getChildText(root, "streamingVideo"));
			detail.startDate = parseDate(DomXmlUtil.getChildText(root, "liveStart"));
			detail.endDate = parseDate(DomXmlUtil.getChildText(root, "liveEnd"));
			detail.sharing = Sharing.optional(root);
			NodeList pre = root.getElementsByTagName("preButton");
			for (int i = 0; i < pre.getLength(); i++)
			{
				detail.preButtons.add(new NavigationItem((Element)pre.item(i)));
			}
			NodeList post = root.getElementsByTagName("postButton");
			for (int i = 0; i < post.getLength(); i++)
			{
				detail.postButtons.add(new NavigationItem((Element)post.item(i)));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not read media item", e);
		}
		return detail;
	}
	
	private URL streamingUrl(String text)
	{
		try
		{
			// Passing a handler lets the URL constructor accept a scheme that java.net.URL has no
			// handler for; the text is trimmed first, and null text gives null.
			return text == null ? null : new URL(null, text.trim(), ADDRESS_ONLY);
		}
		catch (MalformedURLException e)
		{
			Log.w(TAG, "Malformed URL: " + text);
			return null;
		}
	}
	
	/**
	 * ISO-8601 in UTC, such as 2026-12-24T18:00:00Z; null when absent or unreadable.
	 */
	private Date parseDate(String text)
	{
		if (text == null) return null;
		// A new format is made on each call, so no format object is shared between calls. The Z is
		// a literal, so a time written with a numeric offset such as +01:00 fails and gives null.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(text);
		}
		catch (Exception e)
		{
			Log.w(TAG, "Unreadable date: " + text);
			return null;
		}
	}
}
