/*
 * Checks where the launcher screen goes after loading the app's setup and structure. It should go
 * to the detail screen for the structure's first visible item, or to the failure screen when no
 * API server answers. next is a one-element array so that the lambda passed to waitFor can store
 * the intent it polls for.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.stubs.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends AppTestBase
{
	@Test
	public void opensTheStructuresFirstVisibleItem() throws Exception
	{
		final ShadowActivity launcher = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = launcher.getNextStartedActivity()) != null);
		
		assertEquals(DetailActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(content("YOUR_APP_KEY/sermon.xml"), next[0].getDataString());
	}
	
	@Test
	public void opensFailureWhenNoServerAnswers() throws Exception
	{
		ApiServer none = new ApiServer();
		none.start();
		// The lanmetra.apiHost property points the client at this server. Three recorded requests
		// mean each API path was tried once before the failure screen opened.
		System.setProperty("lanmetra.apiHost", none.hostSetting());
		try
		{
			final ShadowActivity launcher = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get());
			final Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = launcher.getNextStartedActivity()) != null);
			
			assertEquals(FailureActivity.class.getName(), next[0].getComponent().getClassName());
			assertEquals(3, none.requests().size());
		}
		finally
		{
			none.stop();
		}
	}
}
