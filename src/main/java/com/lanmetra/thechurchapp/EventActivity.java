/*
 * Shows one event's details. onCreate passes the URL in the launching intent's data to the shared
 * Lanmetra loader, which calls back StructureLoaded with XML or StructureLoadError with an
 * exception. On success the XML is parsed into eventDetail, and configureContentForDisplay fills
 * the title, date, location, address and description, wires the signup, map, email and phone
 * buttons, and picks which contact buttons show. On failure FailureActivity is opened and this
 * screen finishes.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.StructureDelegate;
import com.lanmetra.thechurchapp.api.Lanmetra;
import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.LangUtil;
import com.lanmetra.util.ViewUtil;

public class EventActivity extends StatefulActivity implements StructureDelegate
{
	private static final String TAG = "EventActivity";
	private static final int LAYOUT = R.layout.event;
	
	private EventDetail eventDetail;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT);
        
        Intent sender = getIntent();
        
        // Without a data URI there is no feed to load, so the activity fails at once.
        if (sender.getData() == null)
        {
        	throw new RuntimeException("EventActivity received no data.");
        }
        
        String feedUrl = sender.getData().toString();
        Log.i(TAG, feedUrl);
        
        Lanmetra api = Lanmetra.getInstance();
        // eventDetail is set only when StructureLoaded runs, so nothing may read it before then.
        api.loadStructure(feedUrl, this);
	}
	
	
	@Override
	protected void configureContentForDisplay()
	{
		TextView title = (TextView)this.findViewById(R.id.event_title);
		TextView date = (TextView)this.findViewById(R.id.event_date);
		TextView location = (TextView)this.findViewById(R.id.event_location);
		TextView a1 = (TextView)this.findViewById(R.id.event_address1);
		TextView a2 = (TextView)this.findViewById(R.id.event_address2);
		TextView description = (TextView)this.findViewById(R.id.event_description);
		Button addressButton = (Button)this.findViewById(R.id.event_address_button);
		Button signupButton = (Button)this.findViewById(R.id.event_signup);
		final Button emailButton = (Button)this.findViewById(R.id.event_email);
		final Button phoneButton = (Button)this.findViewById(R.id.event_phone);
		final Button emailHalfButton = (Button)this.findViewById(R.id.event_email_half);
		final Button phoneHalfButton = (Button)this.findViewById(R.id.event_phone_half);
		ImageView disclosure = (ImageView)this.findViewById(R.id.event_address_disclosure);
		RelativeLayout addressView = (RelativeLayout)this.findViewById(R.id.event_address);
		LinearLayout contactButtons = (LinearLayout)this.findViewById(R.id.event_contact);
		SharingView sv = (SharingView)this.findViewById(R.id.event_sharing);
		
		String locTitle;

		// A blank location name falls back to the event_no_location string.
		if (LangUtil.isNotBlank(eventDetail.location.name))
		{
			locTitle = eventDetail.location.name;
		}
		else
		{
			locTitle = getString(R.string.event_no_location);
		}
         
		ViewUtil.showConditionally(disclosure, eventDetail.location.hasAddress());
		title.setText(eventDetail.title);
		date.setText(eventDetail.dateDescription);
		location.setText(locTitle);
		a1.setText(eventDetail.location.getAddressLine1());
		a2.setText(eventDetail.location.getAddressLine2());
		description.setText(eventDetail.description);
		
		// The address button gets a click listener only when the location has an address.
		if (eventDetail.location.hasAddress())
		{
			addressButton.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View view) {
	                launchMap();
	            }
	        });
		}
		
		signupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                launchSignup();
            }
        });
		
		emailHalfButton.setOnClickListener(new View.OnClickListener()
        {		
            @Override
            public void onClick(View view) {
                sendEmail();	
            }
        });
		
		phoneHalfButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                launchCall();	
            }
        });
		
		emailButton.setOnClickListener(new View.OnClickListener()
        {		
            @Override
            public void onClick(View view) {
                sendEmail();	
            }
        });
		
		phoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                launchCall();	
            }
        });
		
		// Signup shows only when the event has a signup URL.
		if (eventDetail.signupUrl == null)
			signupButton.setVisibility(View.GONE);
		else
			signupButton.setVisibility(View.VISIBLE);
		
		// Sharing view appears only with sharing data, using style 1.
		if (eventDetail.sharing != null)
		{
			sv.setSharing(eventDetail.sharing);
			sv.setStyle(1);
			sv.setVisibility(View.VISIBLE);
		}
		else
		{
			sv.setVisibility(View.GONE);
		}
		
		// With both email and phone set, the full-width buttons hide and the half-width pair
		// shows, the phone half labelled with the number.
		if (eventDetail.contactEmail != null && eventDetail.contactPhone != null)
		{
			// show both buttons on the same line
			emailButton.setVisibility(View.GONE);
			phoneButton.setVisibility(View.GONE);
			phoneHalfButton.setText(eventDetail.contactPhone);
			
			contactButtons.setVisibility(View.VISIBLE);
		}
		else
		{
			// With neither email nor phone set, no visibility changes here, so the layout's
			// defaults stand.
			if (eventDetail.contactEmail != null)
			{
				emailButton.setVisibility(View.VISIBLE);
				phoneButton.setVisibility(View.GONE);
				contactButtons.setVisibility(View.GONE);
			}
			else if (eventDetail.contactPhone != null)
			{
				emailButton.setVisibility(View.GONE);
				phoneButton.setVisibility(View.VISIBLE);
				phoneButton.setText(eventDetail.contactPhone);
				contactButtons.setVisibility(View.GONE);
			}
		}
		
		hideLocationIfNoneExists(addressView);
	}
	
	private void hideLocationIfNoneExists(ViewGroup locationContainer)
	{
		// The location block hides when there is no location, or when it has no address, no
		// position and a null name.
		if ((this.eventDetail.location == null) ||
		(!(this.eventDetail.location.hasAddress()) && !(this.eventDetail.location.hasPosition())
		&& this.eventDetail.location.name == null))
		{
			locationContainer.setVisibility(View.GONE);
		}
	}
	
	private void launchSignup()
	{
		// Opens the signup URL through the "internalBrowser" handler.
		NavigationHandler handler = new NavigationHandler("internalBrowser", this.eventDetail.signupUrl);
		NavigationHandler.loadHandler("EventActivity", handler, EventActivity.this);
	}
	
	private void launchMap()
	{
		// A generic view intent, so any installed app that can handle the map URI may open it.
		Intent intent = new Intent(Intent.ACTION_VIEW, this.eventDetail.location.getGoogleMapsUri());
		startActivity(intent);
	}
	
	private void launchCall()
	{
		AppUtil.callPhoneNumber(this, this.eventDetail.contactPhone);
	}
	
	private void sendEmail()
	{
		// Send intent with the contact address as recipient, offered through a chooser.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent .setType("plain/text");
		emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { this.eventDetail.contactEmail });
		startActivity(Intent.createChooser(emailIntent, getString(R.string.email_chooser))); 
	}
	
	@Override
	public void StructureLoaded(String xml)
	{
		EventDetailParser parser = new EventDetailParser();
		// eventDetail is assigned before configureContentForDisplay runs, which relies on it.
		this.eventDetail = parser.parse(xml);
		
		this.setTitle(getString(R.string.info));
		showContent();
         
		this.configureContentForDisplay();
	}

	@Override
	public void StructureLoadError(Exception ex)
	{
		Log.e(TAG, "Structure Load Error: " + ex.toString());
		// The failure screen replaces this one, since this activity finishes right after starting
		// it.
		Intent intent = new Intent(this, FailureActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        super.onCreateOptionsMenu(menu);
        
        // Screens hosted inside sub-tabs skip the application menu.
        if (!isChildOfSubtabs())
        	ApplicationStructure.populateMenu(menu);
        
        return true;
    }
	
	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    super.onMenuItemSelected(featureId, item);
	    // Any selection goes to ApplicationStructure, which receives this activity as context.
	    ApplicationStructure.menuItemSelected(item, this);
	    return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Only a real finish, not a rotation or other recreation, may close the application.
		if (isFinishing())
		{
			TheChurchApp.applicationMightClose();
		}
	}
}
