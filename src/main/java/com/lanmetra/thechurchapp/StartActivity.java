/*
 * Runs the start-up chain as callbacks. onCreate asks the API for setup, SetupLoaded asks it for
 * the structure at the returned URL, and StructureLoaded loads ApplicationStructure and opens its
 * first visible item. Every path ends in finish, so this screen never stays in the back stack.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.api.Lanmetra;
import com.lanmetra.thechurchapp.api.SetupDelegate;
import com.lanmetra.thechurchapp.api.StructureDelegate;
import com.lanmetra.thechurchapp.gracetoyou.R;

/**
 * The launcher: calls the API's setup, loads the app structure it names and opens the
 * structure's first visible item, or FailureActivity when the API cannot be reached.
 */
public class StartActivity extends Activity implements SetupDelegate, StructureDelegate
{
	private static final String TAG = "StartActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty);
		Lanmetra.getInstance().setup(this);
	}
	
	public void SetupLoaded(String structureUrl)
	{
		Lanmetra.getInstance().loadStructure(structureUrl, this);
	}
	
	public void SetupLoadError(Exception e)
	{
		fail();
	}
	
	public void StructureLoaded(String xml)
	{
		ApplicationStructure.load(xml);
		NavigationItem first = ApplicationStructure.getFirstVisibleItem();
		// An unreadable structure, or one whose items are all hidden, gives null here, because
		// ApplicationStructure.load keeps no items from XML it cannot parse.
		if (first == null)
		{
			fail();
			return;
		}
		NavigationHandler.loadHandler(TAG, first.getNavigationHandler(), this);
		finish();
	}
	
	public void StructureLoadError(Exception e)
	{
		fail();
	}
	
	private void fail()
	{
		startActivity(new Intent(this, FailureActivity.class));
		finish();
	}
}
