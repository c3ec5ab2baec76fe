/*
 * Reads one element's name, hidden flag, type and URL once and keeps them fixed.
 * ApplicationStructure builds these from the structure, and DetailParser builds them for a
 * detail's buttons.
 */
package com.lanmetra.thechurchapp;

import com.lanmetra.util.DomXmlUtil;
import com.lanmetra.util.ParseUtil;

import org.w3c.dom.Element;

/**
 * A named entry that leads somewhere: an item of the app structure or a detail's button.
 */
public class NavigationItem
{
	private static final String TAG = "NavigationItem";
	
	private final String name;
	private final boolean hidden;
	private final NavigationHandler navigationHandler;
	
	/**
	 * Reads &lt;item name="" type="" url="" hidden="true|false"/&gt;.
	 */
	public NavigationItem(Element element)
	{
		name = DomXmlUtil.getAttribute(element, "name");
		// Only a hidden value of true, in any case, hides the item; a missing attribute gives
		// null, which parses as false.
		hidden = Boolean.parseBoolean(DomXmlUtil.getAttribute(element, "hidden"));
		navigationHandler = new NavigationHandler(DomXmlUtil.getAttribute(element, "type"),
				ParseUtil.optionalUrl(TAG, DomXmlUtil.getAttribute(element, "url")));
	}
	
	public boolean hideItem()
	{
		return hidden;
	}
	
	public String getName()
	{
		return name;
	}
	
	public NavigationHandler getNavigationHandler()
	{
		return navigationHandler;
	}
}
