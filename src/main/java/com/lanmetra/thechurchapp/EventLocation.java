/*
 * Holds an event's place as text attributes and turns them into two display lines and a maps link.
 * join drops blank parts, so the lines carry no stray separators. The link uses the address when
 * there is one and the coordinates otherwise.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;

import com.lanmetra.util.DomXmlUtil;
import com.lanmetra.util.LangUtil;

import org.w3c.dom.Element;

/**
 * Where an event takes place: a name, a street address and a position, each optional.
 */
public class EventLocation
{
	public String name;
	public String street;
	public String city;
	public String region;
	public String postalCode;
	public String latitude;
	public String longitude;
	
	/**
	 * Reads &lt;location name="" street="" city="" region="" postalCode="" latitude="" longitude=""/&gt;;
	 * a null element gives an empty location.
	 */
	public EventLocation(Element element)
	{
		if (element != null)
		{
			name = DomXmlUtil.getAttribute(element, "name");
			street = DomXmlUtil.getAttribute(element, "street");
			city = DomXmlUtil.getAttribute(element, "city");
			region = DomXmlUtil.getAttribute(element, "region");
			postalCode = DomXmlUtil.getAttribute(element, "postalCode");
			latitude = DomXmlUtil.getAttribute(element, "latitude");
			longitude = DomXmlUtil.getAttribute(element, "longitude");
		}
	}
	
	public boolean hasAddress()
	{
		// getAddressLine2 gives an empty string, never null, when city, region and postal code are
		// all blank.
		return LangUtil.isNotBlank(street) || LangUtil.isNotBlank(getAddressLine2());
	}
	
	public boolean hasPosition()
	{
		return LangUtil.isNotBlank(latitude) && LangUtil.isNotBlank(longitude);
	}
	
	public String getAddressLine1()
	{
		return street;
	}
	
	/**
	 * City, region and postal code as one line: "Springfield, IL 62701".
	 */
	public String getAddressLine2()
	{
		String line = join(city, ", ", region);
		// With city Springfield, no region and postal code 62701, the first join gives Springfield
		// and the second gives Springfield 62701.
		return join(line, " ", postalCode);
	}
	
	/**
	 * A maps query for the address, or for the position when there is no address.
	 */
	public Uri getGoogleMapsUri()
	{
		String query = hasAddress() ? join(street, ", ", getAddressLine2()) : latitude + "," + longitude;
		return Uri.parse("https://maps.google.com/maps?q=" + Uri.encode(query));
	}
	
	private static String join(String first, String separator, String second)
	{
		// A blank first part yields the second part, or an empty string if that is blank too; a
		// blank second part yields the first part unchanged.
		if (!LangUtil.isNotBlank(first)) return LangUtil.isNotBlank(second) ? second : "";
		return LangUtil.isNotBlank(second) ? first + separator + second : first;
	}
}
