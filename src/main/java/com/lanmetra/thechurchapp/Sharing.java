/*
 * Holds the two share strings; either is null when its attribute is absent, since
 * DomXmlUtil.getAttribute tells absent from empty.
 */
package com.lanmetra.thechurchapp;

import com.lanmetra.util.DomXmlUtil;

import org.w3c.dom.Element;

/**
 * What an item shares: a subject and a text, from &lt;sharing subject="" text=""/&gt;.
 */
public class Sharing
{
	public final String subject;
	public final String text;
	
	public Sharing(Element element)
	{
		subject = DomXmlUtil.getAttribute(element, "subject");
		text = DomXmlUtil.getAttribute(element, "text");
	}
	
	/**
	 * The sharing element under the parent, or null when there is none.
	 */
	public static Sharing optional(Element parent)
	{
		// Searches all descendants, not only direct children, and takes the first match in
		// document order.
		Element element = (Element)parent.getElementsByTagName("sharing").item(0);
		return element == null ? null : new Sharing(element);
	}
}
