/*
 * Turns an event's XML into an EventDetail field by field. An exception keeps the fields read
 * before it, and the location stays the empty default unless the parse reaches its last step.
 */
package com.lanmetra.thechurchapp;

import android.util.Log;

import com.lanmetra.util.DomXmlUtil;
import com.lanmetra.util.ParseUtil;

import org.w3c.dom.Element;

/**
 * Reads an event's &lt;event&gt; XML. A feed that cannot be read gives an empty event.
 */
public class EventDetailParser
{
	private static final String TAG = "EventDetailParser";
	
	public EventDetail parse(String xml)
	{
		EventDetail detail = new EventDetail();
		try
		{
			Element root = DomXmlUtil.getDocument(xml).getDocumentElement();
			detail.title = DomXmlUtil.getChildText(root, "title");
			detail.dateDescription = DomXmlUtil.getChildText(root, "dateDescription");
			detail.description = DomXmlUtil.getChildText(root, "description");
			detail.signupUrl = ParseUtil.optionalUrl(TAG, DomXmlUtil.getChildText(root, "signupUrl"));
			detail.contactEmail = DomXmlUtil.getChildText(root, "contactEmail");
			detail.contactPhone = DomXmlUtil.getChildText(root, "contactPhone");
			detail.sharing = Sharing.optional(root);
			// item(0) is null when there is no location element, and EventLocation turns that into
			// an empty location.
			detail.location = new EventLocation((Element)root.getElementsByTagName("location").item(0));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not read event", e);
		}
		return detail;
	}
}
