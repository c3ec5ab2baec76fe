/*
 * Plain fields that EventDetailParser fills; location starts as an empty EventLocation, so even an
 * event whose parse failed early has a location to query.
 */
package com.lanmetra.thechurchapp;

import java.net.URL;

/**
 * An event: texts, signup page, contacts, sharing and location.
 */
public class EventDetail
{
	public String title;
	public String dateDescription;
	public String description;
	public URL signupUrl;
	public String contactEmail;
	public String contactPhone;
	public Sharing sharing;
	public EventLocation location = new EventLocation(null);
}
