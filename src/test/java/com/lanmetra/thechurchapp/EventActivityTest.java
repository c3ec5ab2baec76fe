/*
 * Checks the event screen built from feeds on the test server: its text, which contact, signup and
 * address buttons show for which feed, and the intents those buttons start. It then checks the
 * failure screen with and without a completed download, and that the empty screen inflates its
 * layout. open starts EventActivity on a feed URL and waits for the title, since the feed loads in
 * the background. tap clicks a view and returns the intent Robolectric recorded as started.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.Lanmetra;
import com.lanmetra.thechurchapp.gracetoyou.R;

import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventActivityTest extends AppTestBase
{
	@After
	public void resetApi()
	{
		// As FailureActivity does when it closes: a failed load leaves Lanmetra offline.
		Lanmetra.getInstance().reset();
	}
	
	private EventActivity open(String feed) throws Exception
	{
		final EventActivity activity = Robolectric.buildActivity(EventActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(content(feed)))).setup().get();
		// A non-empty title means the feed has been parsed and the screen filled.
		waitFor(() -> text(activity, R.id.event_title).length() > 0);
		return activity;
	}
	
	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}
	
	private static int visibility(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility();
	}
	
	private static Intent tap(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so each tap reads only the intent
		// that its own click started.
		return shadowOf(activity).getNextStartedActivity();
	}
	
	@Test
	public void showsEventAndItsButtonsStartTheirIntents() throws Exception
	{
		EventActivity activity = open("YOUR_APP_KEY/event.xml");
		
		assertEquals("Christmas Dinner", text(activity, R.id.event_title));
		assertEquals("Saturday, December 20, 6:00 PM", text(activity, R.id.event_date));
		assertEquals("Main Hall", text(activity, R.id.event_location));
		assertEquals("1 Church St", text(activity, R.id.event_address1));
		assertEquals("Springfield, IL 62701", text(activity, R.id.event_address2));
		assertEquals("A shared meal for the whole church family. Bring a dish if you can.", text(activity, R.id.event_description));
		// With both an email and a phone, the full-width email and phone buttons hide and the
		// shared contact row shows, its phone half carrying the formatted number.
		assertEquals(View.VISIBLE, visibility(activity, R.id.event_contact));
		assertEquals(View.GONE, visibility(activity, R.id.event_email));
		assertEquals(View.GONE, visibility(activity, R.id.event_phone));
		assertEquals("(217) 555-0142", text(activity, R.id.event_phone_half));
		assertEquals(View.VISIBLE, visibility(activity, R.id.event_signup));
		
		Intent map = tap(activity, R.id.event_address_button);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query is the two address lines joined by a comma and a space, then URL-encoded.
		assertEquals("https://maps.google.com/maps?q=" + Uri.encode("1 Church St, Springfield, IL 62701"), map.getDataString());
		assertEquals("https://church.example/christmas-dinner/signup", tap(activity, R.id.event_signup).getDataString());
		Intent email = tap(activity, R.id.event_email_half);
		// Email goes through a chooser, and the wrapped intent carries the address in EXTRA_EMAIL.
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		assertArrayEquals(new String[] { "events@church.example" },
				((Intent)email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent call = tap(activity, R.id.event_phone_half);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The dial URI keeps only the digits of the shown number.
		assertEquals("tel:2175550142", call.getDataString());
	}
	
	@Test
	public void withOneContactShowsItsFullWidthButtonAndNoSignupOrLocation() throws Exception
	{
		// With a single contact, that contact's own full-width button shows instead of the contact
		// row. This feed also lacks a signup link and an address, so both of those hide.
		EventActivity emailOnly = open("YOUR_APP_KEY/event-email.xml");
		assertEquals(View.VISIBLE, visibility(emailOnly, R.id.event_email));
		assertEquals(View.GONE, visibility(emailOnly, R.id.event_phone));
		assertEquals(View.GONE, visibility(emailOnly, R.id.event_contact));
		assertEquals(View.GONE, visibility(emailOnly, R.id.event_signup));
		assertEquals(View.GONE, visibility(emailOnly, R.id.event_address));
		Intent email = tap(emailOnly, R.id.event_email);
		assertArrayEquals(new String[] { "prayer@church.example" },
				((Intent)email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));
		
		EventActivity phoneOnly = open("YOUR_APP_KEY/event-phone.xml");
		assertEquals(View.GONE, visibility(phoneOnly, R.id.event_email));
		assertEquals(View.VISIBLE, visibility(phoneOnly, R.id.event_phone));
		assertEquals(View.GONE, visibility(phoneOnly, R.id.event_contact));
		assertEquals("555-0100", text(phoneOnly, R.id.event_phone));
		// The shown 555-0100 dials as tel:5550100, again digits only.
		assertEquals("tel:5550100", tap(phoneOnly, R.id.event_phone).getDataString());
	}
	
	@Test
	public void failingFeedOpensFailureAndFinishes() throws Exception
	{
		// This feed fails to load, so the activity must start FailureActivity and finish itself.
		final EventActivity activity = Robolectric.buildActivity(EventActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(content("YOUR_APP_KEY/missing.xml")))).setup().get();
		waitFor(() -> activity.isFinishing());
		
		assertEquals(FailureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void failureWithACompletedDownloadPointsToThePlayer() throws Exception
	{
		final AudioTrack track = new AudioTrack();
		track.setAudioUrl(new URL(content("media/generated/2000.mp3")));
		final AudioTrackDownloadManager downloads = AudioTrackDownloadManager.getInstance();
		// A finished download makes the failure screen point to offline listening. The finally
		// block deletes it so later tests see none.
		downloads.downloadAudioTrack(track, downloads);
		waitFor(() -> downloads.hasDownloadedAudioTrack(track));
		try
		{
			FailureActivity activity = Robolectric.buildActivity(FailureActivity.class).setup().get();
			
			assertEquals(View.VISIBLE, visibility(activity, R.id.failure_offline_audio_image));
			assertEquals("You can listen to downloaded audio here.", text(activity, R.id.failure_heading));
			assertEquals(View.VISIBLE, visibility(activity, R.id.titlebar_now_playing_button));
			assertEquals(NowPlayingActivity.class.getName(), tap(activity, R.id.titlebar_now_playing_button).getComponent().getClassName());
		}
		finally
		{
			downloads.delete(track);
		}
	}
	
	@Test
	public void failureWithoutDownloadsShowsTheOfflineText()
	{
		// Deleting every completed download leaves the failure screen in its plain offline state.
		AudioTrackDownloadManager downloads = AudioTrackDownloadManager.getInstance();
		for (AudioTrack track : downloads.getCompletedAudioTrackDownloads())
		{
			downloads.delete(track);
		}
		FailureActivity activity = Robolectric.buildActivity(FailureActivity.class).setup().get();
		
		assertEquals("You are offline.", text(activity, R.id.failure_heading));
		assertEquals(View.GONE, visibility(activity, R.id.failure_offline_audio_image));
		assertEquals(View.GONE, visibility(activity, R.id.titlebar_now_playing_button));
	}
	
	@Test
	public void emptyOpensOnItsLayout()
	{
		Activity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		
		// The content frame holds exactly one child, the inflated layout.
		assertEquals(1, ((ViewGroup)activity.findViewById(android.R.id.content)).getChildCount());
	}
}
