/*
 * Tests the Lanmetra client's setup, structure loading and app key resolution against stub
 * servers, with the test class acting as all three delegates. Each callback stores its answer in
 * result or error, and waitForAnswer polls until one of them is set. A test must therefore clear
 * the field it reads before making another call.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.stubs.ApiServer;
import com.lanmetra.thechurchapp.AppTestBase;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LanmetraTest extends AppTestBase implements SetupDelegate, StructureDelegate, AppKeyResolutionDelegate
{
	private String result;
	private Exception error;
	
	public void SetupLoaded(String structureUrl)
	{
		result = structureUrl;
	}
	
	public void SetupLoadError(Exception e)
	{
		error = e;
	}
	
	public void StructureLoaded(String xml)
	{
		result = xml;
	}
	
	public void StructureLoadError(Exception e)
	{
		error = e;
	}
	
	public void AppKeyResolved(String structureUrl, String appKey)
	{
		result = structureUrl + " " + appKey;
	}
	
	public void AppKeyResolutionError(Exception e)
	{
		error = e;
	}
	
	/** A Lanmetra as at the app's start: no constants kept from other tests' setup calls, none left to later tests. */
	@Before
	@After
	public void freshLanmetra() throws Exception
	{
		Field instance = Lanmetra.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
	
	private void waitForAnswer() throws Exception
	{
		waitFor(() -> result != null || error != null);
	}
	
	private static String last(List<String> requests)
	{
		return requests.get(requests.size() - 1);
	}
	
	@Test
	public void setupGivesTheStructureUrlThenLoadsItThroughTheWrapper() throws Exception
	{
		Lanmetra.getInstance().setup(this);
		waitForAnswer();
		String structureUrl = content("YOUR_APP_KEY/structure.xml");
		assertEquals(structureUrl, result);
		String request = last(server.requests());
		assertTrue(request, request.startsWith("/api/apps/YOUR_APP_KEY/setup?"));
		// The setup query carries the device uid, the launch count, the app key and an API key
		// built from it. It ends in a UTC timestamp given to the second.
		assertTrue(request, request.contains("&uid=" + AppUtil.getOrCreateUID() + "&launches="
				+ ((TheChurchApp)app).getAnalytics().getAppLaunches() + "&appkey=YOUR_APP_KEY&key=YOUR_API_KEY_YOUR_APP_KEY&"));
		assertTrue(request, request.matches(".*&date=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0000"));
		
		// Cleared so that waitForAnswer waits for the next answer instead of returning at once.
		result = null;
		Lanmetra.getInstance().loadStructure(structureUrl, this);
		waitForAnswer();
		assertTrue(result, result.startsWith("<structure"));
		// A structure URL from setup is fetched through /wrapper, with the full URL encoded as the
		// destination parameter.
		assertTrue(last(server.requests()).startsWith("/wrapper?destination=" + URLEncoder.encode(structureUrl, "UTF-8") + "&"));
	}
	
	@Test
	public void setupReachesApi2AfterApiAndApi1Fail() throws Exception
	{
		ApiServer api2 = new ApiServer("api2");
		api2.start();
		// With apiHost pointing at api2's server, all three paths are served from it. Only /api2/
		// gives a structure URL, so the client must have moved on in the order /api/, /api1/,
		// /api2/.
		System.setProperty("lanmetra.apiHost", api2.hostSetting());
		try
		{
			Lanmetra.getInstance().setup(this);
			waitForAnswer();
			
			assertEquals(api2.baseUrl() + "/content/YOUR_APP_KEY/structure.xml", result);
			assertEquals(3, api2.requests().size());
			assertTrue(api2.requests().get(0).startsWith("/api/"));
			assertTrue(api2.requests().get(1).startsWith("/api1/"));
			assertTrue(api2.requests().get(2).startsWith("/api2/"));
		}
		finally
		{
			api2.stop();
		}
	}
	
	@Test
	public void anotherAppInstanceAddsItsReferrerAndNeedsAStructureUrl() throws Exception
	{
		try
		{
			// An unknown app key makes setup report a JSONException through the error callback.
			ApplicationInstance.setCurrentInstance(new ApplicationInstance("NO_SUCH_KEY"));
			Lanmetra.getInstance().setup(this);
			waitForAnswer();
			assertTrue(String.valueOf(error), error instanceof org.json.JSONException);
			
			error = null;
			// For a key other than the app's own, requests add referrerkey naming the app's own
			// key, both at setup and in the wrapper call.
			ApplicationInstance.setCurrentInstance(new ApplicationInstance("OTHER_KEY"));
			Lanmetra.getInstance().setup(this);
			waitForAnswer();
			assertEquals(content("OTHER_KEY/structure.xml"), result);
			String request = last(server.requests());
			assertTrue(request, request.startsWith("/api/apps/OTHER_KEY/setup?"));
			assertTrue(request, request.contains("&appkey=OTHER_KEY&key=YOUR_API_KEY_OTHER_KEY&"));
			assertTrue(request, request.endsWith("&referrerkey=YOUR_APP_KEY"));
			
			String structureUrl = result;
			result = null;
			Lanmetra.getInstance().loadStructure(structureUrl, this);
			waitForAnswer();
			assertTrue(result, result.startsWith("<structure"));
			assertTrue(last(server.requests()), last(server.requests()).matches("/wrapper\\?.*&appkey=OTHER_KEY&.*&referrerkey=YOUR_APP_KEY"));
		}
		finally
		{
			// Restores the app's own instance so that later tests start from it.
			ApplicationInstance.setCurrentInstance(new ApplicationInstance("YOUR_APP_KEY"));
		}
	}
	
	@Test
	public void withoutWrapperLoadsDirectlyAndAnEmptyUrlFails() throws Exception
	{
		// This URL is fetched as it is, not through /wrapper as the structure URL from setup was.
		Lanmetra.getInstance().loadStructure(content("YOUR_APP_KEY/event.xml"), this);
		waitForAnswer();
		assertTrue(result, result.startsWith("<event>"));
		assertEquals("/content/YOUR_APP_KEY/event.xml", last(server.requests()));
		
		result = null;
		Lanmetra.getInstance().loadStructure("", this);
		waitForAnswer();
		assertEquals(null, result);
		assertEquals("Structure URL cannot be empty!", error.getMessage());
	}
	
	@Test
	public void resolveAppKeyGivesItsStructureUrlOrAnErrorNamingIt() throws Exception
	{
		// A known key answers with its structure URL and the key itself. An unknown key answers
		// with an error whose message ends by naming that key.
		Lanmetra.getInstance().resolveAppKey("OTHER_KEY", this);
		waitForAnswer();
		assertEquals(content("OTHER_KEY/structure.xml") + " OTHER_KEY", result);
		
		result = null;
		Lanmetra.getInstance().resolveAppKey("NO_SUCH_KEY", this);
		waitForAnswer();
		assertEquals(null, result);
		assertTrue(error.getMessage(), error.getMessage().endsWith("App Key: NO_SUCH_KEY"));
	}
}
