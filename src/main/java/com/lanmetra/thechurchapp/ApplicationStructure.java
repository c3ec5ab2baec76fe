/*
 * Holds the app's top-level navigation items in one static list that every screen shares.
 * StartActivity loads the list from the structure XML and opens the first visible item. Screens
 * build their menus from the same list and send selections back through it, with each menu id
 * being an index into the list.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.util.DomXmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The app's sections, as the structure loaded at start lists them, for the screens' menus.
 */
public class ApplicationStructure
{
	private static final String TAG = "ApplicationStructure";
	
	private static List<NavigationItem> items = new ArrayList<NavigationItem>();
	
	/**
	 * Reads &lt;structure&gt;&lt;item .../&gt;...&lt;/structure&gt;; a structure that cannot be read leaves no items.
	 */
	public static void load(String xml)
	{
		// The list is built locally and assigned at the end, so earlier items are always replaced,
		// and items built before a failure are kept.
		List<NavigationItem> loaded = new ArrayList<NavigationItem>();
		try
		{
			NodeList nodes = DomXmlUtil.getDocument(xml).getElementsByTagName("item");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				loaded.add(new NavigationItem((Element)nodes.item(i)));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not read the app structure", e);
		}
		items = loaded;
	}
	
	public static NavigationItem getFirstVisibleItem()
	{
		for (NavigationItem item : items)
		{
			if (!item.hideItem()) return item;
		}
		return null;
	}
	
	/**
	 * Adds the visible items; each menu item's id is its index in the structure.
	 */
	public static void populateMenu(Menu menu)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).hideItem())
			{
				// Hidden items leave gaps in the ids: with A hidden and B visible, B gets id 1 and
				// menuItemSelected looks up index 1.
				menu.add(Menu.NONE, i, i, items.get(i).getName());
			}
		}
	}
	
	public static void menuItemSelected(MenuItem menuItem, Activity activity)
	{
		int index = menuItem.getItemId();
		// Any id outside the current list is ignored.
		if (index >= 0 && index < items.size())
		{
			NavigationHandler.loadHandler(TAG, items.get(index).getNavigationHandler(), activity);
		}
	}
}
